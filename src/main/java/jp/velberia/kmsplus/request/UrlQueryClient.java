package jp.velberia.kmsplus.request;

import android.content.Context;

import e3.PhishCheckClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Checks URLs at the phishing check server, one request each.
 */
public class UrlQueryClient {
    public UrlQueryClient(Context context) {
    }

    /** One answer object ({"url", "is_fish"}) per URL, in the given order. */
    public JSONArray queryUrls(ArrayList<String> urls) throws IOException, JSONException {
        JSONArray answers = new JSONArray();
        for (String url : urls) {
            answers.put(new JSONObject(PhishCheckClient.queryUrl(url)));
        }
        return answers;
    }
}
