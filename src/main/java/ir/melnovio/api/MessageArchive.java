/*
 * Fetches a user's stored messages of one type and hands them to a listener as Message2 objects;
 * the shorter overload asks for type 15.
 */
package ir.melnovio.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import ir.melnovio.model.Message2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONArray;

public class MessageArchive extends ApiRequest {


    public MessageArchive(Context context) {
        super(context);
    }

    public ApiRequest fetchArchive(String userid, final int msgType, final ArchiveListener archiveListener, RequestCallback cb) {
        String url = getBaseUrl() + "/user/getMessageArchive?userid=" + userid + "&&msgType=" + msgType;
        super.request("GET", url, null, new ResultCallback() {
            @Override
            public void onResult(String response, int statusCode) throws JSONException {

                // A null, empty or "false" body means no messages, so the listener still gets an
                // empty list instead of a parse error.
                if (response == null || response.isEmpty() || response.equals("false")) {
                    archiveListener.onArchiveLoaded(new ArrayList<Message2>());
                    return;
                }
                // Parsing with JSONArray first makes a body that is not a JSON array throw
                // JSONException before Gson runs, and the listener is then not called.
                JSONArray json = new JSONArray(response);


                // The TypeToken keeps the element type at runtime, so Gson builds Message2 objects
                // rather than generic maps.
                final List<Message2> archive = new Gson().fromJson(response, new TypeToken<ArrayList<Message2>>() {
                }.getType());

                archiveListener.onArchiveLoaded(archive);
            }
        }, cb);
        return this;
    }

    public ApiRequest fetchArchive(String userid, final ArchiveListener archiveListener, RequestCallback cb) {
        return fetchArchive(userid, 15, archiveListener, cb);
    }

    @Override
    protected ApiException createError(String msg) {

        return newError(msg);
    }

    protected MessageArchiveError newError(String message) {
        return new MessageArchiveError(message);
    }

    public interface ArchiveListener {
        void onArchiveLoaded(List<Message2> messageArchive);
    }

    public static class MessageArchiveError extends ApiException {

        public MessageArchiveError(String msg) {
            super(msg);
        }
    }
}
