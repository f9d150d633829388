package com.belrarex.zula.utils.traffic;

import android.graphics.Bitmap;

import com.belrarex.zula.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Uploads the content of an attachment to the URL that the server gave for it.
 */
public class UploadBlob {

	/**
	 * Posts multipart/form-data to uploadUrl: "session_token", "doc_id" and the image as part "file"
	 * (PNG when the mime type says so, else JPEG at quality 95). Returns the reply text; a reply
	 * status other than 2xx throws.
	 */
	public static String uploadBitmap(Bitmap bitmap, String uploadUrl, String sessionToken, String docId, String mimeType)
			throws IOException {
		boolean png = mimeType != null && mimeType.contains("png");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, baos);

		MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		entity.addPart("session_token", new StringBody(sessionToken));
		entity.addPart("doc_id", new StringBody(docId));
		entity.addPart("file", new ByteArrayBody(baos.toByteArray(), png ? "image/png" : "image/jpeg", png ? "blob.png" : "blob.jpg"));

		HttpPost post = new HttpPost(uploadUrl);
		post.setEntity(entity);
		HttpResponse response = new DefaultHttpClient().execute(post);
		int status = response.getStatusLine().getStatusCode();
		String reply = response.getEntity() != null ? StreamUtils.readToString(response.getEntity().getContent()) : "";
		if (status < 200 || status >= 300)
			throw new IOException("Upload of " + docId + " failed with status " + status);
		return reply;
	}
}
