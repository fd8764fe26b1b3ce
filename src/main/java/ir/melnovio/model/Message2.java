package ir.melnovio.model;

import com.google.gson.annotations.SerializedName;

/**
 * Holds one message's body and its send time as text, filled by Gson from the keys body and
 * sentDateDateTime.
 */
public class Message2 {

    @SerializedName("body")
    private String body;


    @SerializedName("sentDateDateTime")
    private String sentDateTime;


    public String getBody() {
        return body;
    }

    public String getSentDateTime() {
        return sentDateTime;
    }

}
