/* Stand-in for the VoIP SDK's MoneyAmount, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.common.model.money;

public interface MoneyAmount {
}
