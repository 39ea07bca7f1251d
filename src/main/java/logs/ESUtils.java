/*
 * Sends HTTP requests through one shared Apache HttpClient and returns each response body as text,
 * and parses JSON text into a json-simple JSONObject. The PUT and JSON POST methods both hand
 * their request to execute, so they share the same client and the same body handling.
 */
package logs;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ESUtils {

    /**
     * Created once per instance and reused for every request made through it.
     */
    private HttpClient httpClient = HttpClients.createDefault();

    public HttpClient getHttpClient() {
        return httpClient;
    }

    public String putRequest(String url) throws IOException {
        return execute(new HttpPut(url));
    }

    public String postJsonRequest(String url, JSONObject json) throws IOException {
        HttpPost post = new HttpPost(url);
        // With a null json the POST goes out with no body; the test uses this for a plain _search.
        if (json != null) {
            post.setEntity(new StringEntity(json.toJSONString(), ContentType.APPLICATION_JSON));
        }
        return execute(post);
    }

    public JSONObject parseJson(String json) throws ParseException {
        // The top-level value is cast to JSONObject, so text whose top level is an array or a
        // primitive fails with ClassCastException.
        return (JSONObject) new JSONParser().parse(json);
    }

    // The body is returned whatever the status: an index that exists already answers the PUT with 400.
    private String execute(HttpUriRequest request) throws IOException {
        HttpEntity entity = httpClient.execute(request).getEntity();
        // Returns null when the response has no entity; otherwise EntityUtils.toString reads the
        // whole entity.
        return entity == null ? null : EntityUtils.toString(entity);
    }
}
