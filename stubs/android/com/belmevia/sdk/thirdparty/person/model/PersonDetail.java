/* Stand-in for the VoIP SDK's PersonDetail, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.thirdparty.person.model;

public class PersonDetail {
}
