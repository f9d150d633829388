/*
 * Entity store for InviteItem values that adds nothing to EntityStoreBase.
 */
package com.belmevia.sdk.lib.common.store;

import com.belmevia.sdk.lib.common.InviteItem;
import com.belmevia.sdk.lib.data.EntityStoreBase;

public final class ProfileStore extends EntityStoreBase<InviteItem> {
}
