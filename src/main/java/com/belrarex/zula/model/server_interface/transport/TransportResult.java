/*
 * Wraps the outcome of one server call: the parsed JSON reply, any exception raised while making
 * it, and a ResultCode taken from the reply's "return_code" field read as an HTTP-style status.
 * The constructor works out the code once, so later reads are cheap. isSuccess needs all three to
 * agree: no exception, a reply present, and code OK. getMessage picks the first non-empty text
 * from a fixed order of sources, and shouldRetry marks an I/O failure that left no reply.
 */
package com.belrarex.zula.model.server_interface.transport;

import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.type_utils.StrUtils;

import java.io.IOException;

import org.json.JSONObject;

public class TransportResult {
    private static boolean successfulHttpCode(int result){
        return (200 <= result && result < 300);
    }
    public enum ResultCode{
        NO_REPLY,
        SERVER_ERROR,
        OK;

        /**
         * Any text that is not an integer, null included, throws inside the try and leaves
         * NO_REPLY. For example, "204" gives OK and "404" gives SERVER_ERROR.
         */
        public static ResultCode fromReturnCode(String resultCode) {
            ResultCode result = NO_REPLY;

            try{
                int intCode = Integer.valueOf(resultCode);
                if(successfulHttpCode(intCode)) result = OK;
                else result = SERVER_ERROR;
            } catch (Exception e){
            }

            return result;
        }
    }
    public static final String RETURN_CODE = "return_code";

    private JSONObject jsonObject = null;
    private Exception exception;
    private ResultCode resultCode = ResultCode.NO_REPLY;

    public TransportResult(JSONObject result){
        this(result, null);
    }

    public TransportResult(JSONObject result, Exception ex){
        jsonObject = result;
        exception = ex;

        // With a null reply the code stays NO_REPLY, which is what the (null, exception) failure
        // results carry.
        if(jsonObject != null) {
            String serverReply = JsonParser.getString(jsonObject, RETURN_CODE);
            resultCode = ResultCode.fromReturnCode(serverReply);
        }
    }

    public static TransportResult successfulDummy() {
        TransportResult result = new TransportResult(new JSONObject());
        // Sets OK directly, so the result passes isSuccess whatever the empty object's missing
        // return_code produced.
        result.resultCode = ResultCode.OK;

        return result;
    }

    public String toString() {
        return String.format(
                "%s\nJSON: %s\nError: %s",
                isSuccess() ? "Success" : "Failed",
                jsonObject, exception);
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public Exception getException() {
        return exception;
    }

    public String getMessage() {
        // The sources are tried in order: "Ok" on success, then the exception's message, then the
        // reply's "message" field, then the code's enum name.
        String result = isSuccess() ? "Ok" : "";

        if(!StrUtils.isValid(result) && exception != null) {
            result = exception.getMessage();
        }
        if(!StrUtils.isValid(result) && jsonObject != null) {
            result = JsonParser.getString(jsonObject, "message");
        }
        if(!StrUtils.isValid(result)) {
            result = resultCode.name();
        }

        return StrUtils.isValid(result) ? result : "An error occurred";
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    public boolean shouldRetry() {
        // Only a failure with no reply and an IOException counts as worth retrying; server errors
        // and JSON failures do not.
        return jsonObject == null  && exception != null && exception instanceof IOException;
    }

    public boolean isSuccess(){
        return exception == null && jsonObject != null && resultCode == ResultCode.OK;
    }
}
