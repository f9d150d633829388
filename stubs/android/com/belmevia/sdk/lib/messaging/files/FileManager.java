/* Stand-in for the VoIP SDK's FileManager, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.messaging.files;

public class FileManager {
}
