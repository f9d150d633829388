/*
 * Queue jobs that send an outgoing post and then, if needed, upload its image. PostSenderJob posts
 * the content to a stream. When the server's reply lists a first attachment with an upload_url, it
 * adds an UploaderJob to the same queue, hands over its finish listener and leaves the final
 * notification to that job. Both jobs convert to and from JSON so that a restored job keeps its
 * fields.
 */
package com.belrarex.zula.activities.streams;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.model.server_interface.retrying_sender.SenderJob;
import com.belrarex.zula.model.server_interface.retrying_sender.SenderQueue;
import com.belrarex.zula.model.server_interface.transport.PostsTransport;
import com.belrarex.zula.model.server_interface.transport.TransportResult;
import com.belrarex.zula.model.server_interface.types.OutgoingPostContent;
import com.belrarex.zula.utils.BitmapUtils;
import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.logging.LogUtils;
import com.belrarex.zula.utils.traffic.UploadBlob;
import com.belrarex.zula.utils.type_utils.StrUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UploaderJobClasses {

    static final String SEND_1_1_POST_THREAD_NAME = "SEND_1-1_POST";
    public static final String SEND_STREAM_POST_THREAD_NAME  = "SEND_STREAM_POST";


    /**
     * Status strings passed to finish listeners: SHORT_POST when a post needs no upload,
     * FINISHED_UPLOADING and UPLOAD_FAILURE from the upload job, and POST_FAILURE when the post
     * content cannot be turned into JSON. A post whose transport result is not successful gets no
     * listener call from process.
     */
    public final static String SHORT_POST= "ShortPost";
    public final static String FINISHED_UPLOADING= "FinishedUploading";
    public final static String POST_FAILURE= "PostFailure";
    public final static String UPLOAD_FAILURE= "AttachmentFailure";

    /**
     * Uploads the local image for one attachment record that the server returned with an upload
     * URL.
     */
    private static class UploaderJob extends SenderJob {
        private static final String RECORD_JSON = "record";
        private static final String IMAGE_PATH_JSON = "imagePath";

        private OutgoingPostContent.AttachmentRecord record;
        private String imagePath;

        public UploaderJob( OutgoingPostContent.AttachmentRecord record, String imagePath) {
            this.record= record;
            this.imagePath= imagePath;
        }

        @Override
        public JSONObject toJson() {
            JSONObject result;
            try {
                result= new JSONObject().put(RECORD_JSON, record.toJson()).put(IMAGE_PATH_JSON,imagePath);
            } catch( Exception ex ) { result= new JSONObject(); }
            return result;
        }

        @Override
        public UploaderJob fromJson(JSONObject jsonObject) {
            record = new OutgoingPostContent.AttachmentRecord().fromJson(JsonParser.getJsonObject(jsonObject,RECORD_JSON));
            imagePath= JsonParser.getString(jsonObject,IMAGE_PATH_JSON);
            return this;
        }

        /**
         * The id depends only on the image path, so two upload jobs for the same file get the same
         * id.
         */
        @Override
        protected String computeUniqueId() {
            return "UPLOAD_" + imagePath;
        }

        /**
         * Loads the image at imagePath and uploads it to the attachment's upload URL with the
         * session token, doc id and MIME type. Any exception becomes a failed result with
         * UPLOAD_FAILURE; success gives a placeholder result and FINISHED_UPLOADING.
         */
        @Override
        public TransportResult process(Context context, String queueName) {

            try {
                Bitmap bm = BitmapUtils.LoadBitmapFromFileForSending(imagePath);
                UploadBlob.uploadBitmap(bm, record.getUploadUrl(), Session.getInstance().getToken(context), record.getDocId(),
                        record.getMimeType());
                transportResult = TransportResult.successfulDummy();
                Log.d(Definitions.LOG_TAG,"Finished uploading file");
                callOnFinishListener(UploaderJobClasses.FINISHED_UPLOADING);
            } catch (Exception ex) {
                Log.d(Definitions.LOG_TAG,"File uploading exception "+ex.toString());
                transportResult = new TransportResult(null, ex);
                callOnFinishListener(UPLOAD_FAILURE);
            }
            return transportResult;
        }
    }

    static class PostSenderJob extends SenderJob {

        public static final String STREAM_ID_JSON_KEY = "streamIdJsonKey";
        public static final String POST_CONTENT_JSON_KEY = "postContentJsonKey";
        public static final String IMAGE_PATH_JSON_KEY = "imagePathJsonKey";
        public static final String CPID_JSON_KEY = "cpidJsonKey";

        private String streamId;
        private OutgoingPostContent postContent;
        private String imagePath;
        private String cpid;

        public PostSenderJob( String streamId, OutgoingPostContent postContent, String imagePath) {
            this.streamId = streamId;
            this.postContent = postContent;
            this.imagePath = imagePath;
            // Built once per new job; for example, stream s1 at 1000 ms gives cpid:s1:1000 and the
            // unique id POST_cpid:s1:1000. fromJson restores the cpid, so a reloaded job sends the
            // same one.
            cpid= "cpid:" + streamId + ":" + System.currentTimeMillis();
        }

        @Override
        public JSONObject toJson() {

            JSONObject jso = new JSONObject();

            try {
                jso.put(STREAM_ID_JSON_KEY,streamId).put(POST_CONTENT_JSON_KEY,postContent.toJson()).put(IMAGE_PATH_JSON_KEY,imagePath).
                        put(CPID_JSON_KEY,cpid);
            } catch( Exception ex ) {   }

            return jso;
        }

        @Override
        public SenderJob fromJson(JSONObject jsonObject) {

            streamId= JsonParser.getString(jsonObject,STREAM_ID_JSON_KEY);
            postContent= new OutgoingPostContent().fromJson(JsonParser.getJsonObject(jsonObject,POST_CONTENT_JSON_KEY));
            imagePath= JsonParser.getString(jsonObject,IMAGE_PATH_JSON_KEY);
            cpid= JsonParser.getString(jsonObject,CPID_JSON_KEY);
            return this;
        }

        @Override
        protected String computeUniqueId() {
            return "POST_" + cpid;
        }

        @Override
        public TransportResult process(Context context, String queueName) {

            try {
                transportResult = new PostsTransport().postSend(Session.getInstance().getToken(context),
                                streamId, postContent.toJson(), cpid, false);
            } catch (JSONException e) {
                callOnFinishListener(POST_FAILURE);
                return new TransportResult(null, e);
            }

            if(transportResult.isSuccess()) {

                boolean cascadedJob= false; // assume no job cascade

                LogUtils.sens(Definitions.LOG_TAG, "Post send: "+transportResult.getJsonObject().toString());

                ArrayList<JSONObject> attachments= JsonParser.parseJsonArray(transportResult.getJsonObject(), "attachments", JSONObject.class );

                // Only the first attachment is checked; when it has no upload_url, or there are no
                // attachments, the post counts as complete.
                if( attachments != null && !attachments.isEmpty() ) {
                    JSONObject aur = attachments.get(0);
                    if( StrUtils.allValid(JsonParser.getString(aur, "upload_url")) ) {
                        // the attachment still has to be uploaded: queue an upload job for it
                        OutgoingPostContent.AttachmentRecord record = new OutgoingPostContent.AttachmentRecord().fromJson(aur);
                        // The upload reads the same local imagePath this post job was created
                        // with.
                        UploaderJob employedJob= new UploaderJob(record,imagePath);
                        SenderJob rq = SenderQueue.getInstance().addJob(context,queueName,employedJob);
                        // The upload job takes over this job's listener, so the caller hears
                        // FINISHED_UPLOADING or UPLOAD_FAILURE from it instead of SHORT_POST.
                        rq.inheritListenerFromJob(this);
                        cascadedJob= true;
                    }
                }

                Log.d(Definitions.LOG_TAG,"Post send - Job is "+ (cascadedJob? "cascaded" : "Done"));
                if(!cascadedJob)
                    callOnFinishListener(SHORT_POST);
            }
            return transportResult;
        }
    }
}
