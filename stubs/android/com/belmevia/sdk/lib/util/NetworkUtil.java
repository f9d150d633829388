/* Stand-in for the VoIP SDK's NetworkUtil and the helpers the code finds nested in it, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.belmevia.sdk.pub.util.SCCountry;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class NetworkUtil {

	public static NetworkInfo getActiveNetworkInfo(Context context) {
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	/**
	 * The active network, but only while it is connected.
	 */
	public static NetworkInfo getNetworkInfo(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected() ? info : null;
	}

	public static class AddressUtil {
		public static String format(Address address, String separator) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				if (i > 0)
					sb.append(separator);
				sb.append(address.getAddressLine(i));
			}
			return sb.toString();
		}
	}

	public static class AudioRouteHelper {
		public static void setSpeakerphone(Context context, boolean on) {
			((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(on);
		}
	}

	public static class CountryUtil {
		/**
		 * Puts the drawable "sc_flag" + country code left of the text, padding pixels apart.
		 */
		public static void setFlag(Context context, TextView view, SCCountry country, int padding) {
			int id = context.getResources().getIdentifier("sc_flag" + country.getCode(), "drawable", context.getPackageName());
			view.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
			view.setCompoundDrawablePadding(padding);
		}
	}

	public static class FriendExtraSerializer {
		public static Document parseXml(String xml) throws Exception {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		}

		/**
		 * The first child element with this tag, or null.
		 */
		public static Element getChildElement(Element parent, String tag) {
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element && tag.equals(((Element) n).getTagName()))
					return (Element) n;
			}
			return null;
		}

		public static String getChildText(Element parent, String tag) {
			Element child = getChildElement(parent, tag);
			return child != null ? getText(child) : null;
		}

		public static String getText(Element element) {
			return element.getTextContent();
		}
	}

	public static class PrefUtils {
		public static String getString(Context context, int keyResId, String defaultValue) {
			return prefs(context).getString(context.getString(keyResId), defaultValue);
		}

		public static void putString(Context context, String key, String value) {
			prefs(context).edit().putString(key, value).apply();
		}

		private static SharedPreferences prefs(Context context) {
			return PreferenceManager.getDefaultSharedPreferences(context);
		}
	}

	public static class ResourceReader {
		public static String readRawResource(Context context, int resId) {
			try (InputStream in = context.getResources().openRawResource(resId)) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; )
					out.write(buffer, 0, n);
				return out.toString("UTF-8");
			} catch (IOException e) {
				return null;
			}
		}
	}

	public static class StringUtils {
		public static boolean isEmpty(String s) {
			return s == null || s.length() == 0;
		}

		public static boolean isNullOrEmpty(String s) {
			return isEmpty(s);
		}

		public static boolean anyNullOrEmpty(String... values) {
			for (String s : values) {
				if (isNullOrEmpty(s))
					return true;
			}
			return false;
		}
	}
}
