/*
 * Consumes JSON log records from a Redis list without end, groups similar messages in
 * Elasticsearch and posts one count metric per record to a time-series URL. Each record has
 * id-like tokens stripped from its message, then a fuzzy match query looks for an existing group.
 * With no match, a number taken from the Redis "logcounter" becomes both the new document id and
 * the metric suffix. With a match, the stored count is raised by one. main must set the static
 * esUtil and propertiesUtil before extractLogs runs, and any exception ends the loop and shuts
 * down the HTTP client's connection manager.
 */
package logs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import redis.clients.jedis.Jedis;

public class AllLogs {

    private static ESUtils esUtil;
    private static PropertiesUtil propertiesUtil;
    private final String metricPrefix = "log.group.";

	public static void main(String[] args) {

        esUtil = new ESUtils();
        propertiesUtil = new PropertiesUtil();

		AllLogs allLogs = new AllLogs();
		allLogs.extractLogs();
	}

    private void extractLogs() {

        Jedis jedis = new Jedis(propertiesUtil.getRedisServerHost(), propertiesUtil.getRedisServerPort());
        jedis.ping();
        System.out.println("Connection to redis sucessful");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

        try {

            esUtil.putRequest(propertiesUtil.getESBaseUrl() + propertiesUtil.getESIndexName());

            while(true) {
                propertiesUtil.debug("fetching record from redis server");

                // A timeout of 0 makes BLPOP block until a record arrives, so the loop waits
                // instead of spinning when the list is empty.
                List<String> logRec = jedis.blpop(0, "loglist");
                JSONObject jsonErrorRec = esUtil.parseJson(logRec.get(1)); //zero index record is list name

                String message = (String) jsonErrorRec.get("message");
                // Stripping happens before matching and before storing, so records that differ
                // only by such ids fall into one group.
                String formattedMsg = removeIds(message);
                jsonErrorRec.put("message", formattedMsg);
                String type = (String) jsonErrorRec.get("type");

                JSONObject matchingJson = getMatchingLogGroup(formattedMsg);
                String id = matchingJson == null ? null : (String) matchingJson.get("_id");

                long idCounter = 0;
                String metricName;
                if (id == null) {
                    // INCR counts from 0 where "logcounter" is missing, in one atomic command.
                    idCounter = jedis.incr("logcounter");
                    // Example: if "logcounter" held 6 it becomes 7, giving metric "log.group.7".
                    // indexDoc then stores the group under _id 7, so later matches return "_id"
                    // "7" and yield the same metric name.
                    metricName = metricPrefix + idCounter;
                }
                else {
                    metricName = metricPrefix + id;
                }

                //save metric in tsdb
                JSONObject metricJson = new JSONObject();
                metricJson.put("metric", metricName);
                metricJson.put("value", 1);

                String timestamp = (String) jsonErrorRec.get("@timestamp");
                // The timestamp must fit the pattern above and is read as GMT; a ParseException
                // leaves the loop and ends processing.
                Date date = sdf.parse(timestamp);
                metricJson.put("timestamp", date.getTime());
                JSONObject tagsJson = new JSONObject();
                metricJson.put("tags", tagsJson);
                tagsJson.put("host", jsonErrorRec.get("host"));
                tagsJson.put("type", type);

                propertiesUtil.debug("metric json" + metricJson);

                // The metric is posted before Elasticsearch is written, with value 1 for each
                // record.
                esUtil.postJsonRequest(propertiesUtil.getSaveMetricTSDBUrl(), metricJson);

                //save log in es
                if (id == null) {
                    jsonErrorRec.put("count", 1);
                    indexDoc(idCounter, jsonErrorRec);
                }
                else {
                    updateCountInEs(id, timestamp, matchingJson);
                }

            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            esUtil.getHttpClient().getConnectionManager().shutdown();
        }
    }

    /**
     * Reads the count from the matched hit's _source, which json-simple gives as a Long, and sends
     * a partial "doc" update holding count+1 and the record's timestamp. The new count depends on
     * what the last search returned.
     */
    private void updateCountInEs(String id, String timestamp, JSONObject matchingJson) throws Exception {

        String url = propertiesUtil.getESBaseUrl() + propertiesUtil.getESIndexName() +
                "/" + propertiesUtil.getESIndexType() + "/" + id + "/_update";
        JSONObject updateJson = new JSONObject();
        JSONObject docJson = new JSONObject();
        updateJson.put("doc", docJson);
        long count = (Long) ((JSONObject) matchingJson.get("_source")).get("count");
        docJson.put("count", count+1); //update doc
        docJson.put("@timestamp", timestamp);

        String responseString = esUtil.postJsonRequest(url, updateJson);
        propertiesUtil.debug("update:" + responseString);

        // The next search must see the new count, or a repeat record would count from the old one.
        refreshIndex();
    }

    /**
     * Stores the document under the given id in the configured index and type, then refreshes so
     * the next getMatchingLogGroup call can find it.
     */
    public void indexDoc(Object id, JSONObject inputJson) throws Exception {

        String url = propertiesUtil.getESBaseUrl() +  propertiesUtil.getESIndexName() +
                "/" + propertiesUtil.getESIndexType() + "/" + id;

        String response = esUtil.postJsonRequest(url, inputJson);
        propertiesUtil.debug("indexed:" + response);

        refreshIndex();
    }

    /**
     * A refresh makes recent writes visible to search; it is posted with a null body.
     */
    public void refreshIndex() throws Exception {
        String url = propertiesUtil.getESBaseUrl() +  propertiesUtil.getESIndexName() + "/_refresh";
        esUtil.postJsonRequest(url, null);
    }

    /**
     * Returns the whole top hit, including "_id" and "_source", or null when hits.total is 0. size
     * 1 keeps only the best-scoring group.
     */
    public JSONObject getMatchingLogGroup(String message) throws Exception {

        String url = propertiesUtil.getESBaseUrl() + propertiesUtil.getESIndexName() +
                "/" + propertiesUtil.getESIndexType() + "/_search";

        JSONObject rootJson = new JSONObject();
        JSONObject queryJson = new JSONObject();
        rootJson.put("query", queryJson);

        rootJson.put("size", 1);

        JSONObject matchJson = new JSONObject();
        queryJson.put("match", matchJson);

        JSONObject messageJson = new JSONObject();
        matchJson.put("message", messageJson);

        messageJson.put("query", message);

        int matchPercentage = 85;
        // Requires 85% of the query's terms to match; for a 20-term message that is 17 terms.
        messageJson.put("minimum_should_match", matchPercentage + "%");

        String responseString = esUtil.postJsonRequest(url, rootJson);

        JSONObject responseJson = esUtil.parseJson(responseString);
        JSONObject hitsJson = (JSONObject) responseJson.get("hits");
        long numOfHits = (Long) hitsJson.get("total");

        if (numOfHits == 0) {
            return null;
        }

        JSONArray hitsArray = (JSONArray) hitsJson.get("hits");
        return (JSONObject) hitsArray.get(0);
    }

    private String removeIds(String message) {
        //strip ids made of five hyphen-separated lowercase alphanumeric parts (e.g. UUIDs)
        String regex = "[a-z0-9]+\\-[a-z0-9]+\\-[a-z0-9]+\\-[a-z0-9]+\\-[a-z0-9]+";
        // Matches are removed with nothing put in their place, so "job 1a-2b-3c-4d-5e failed"
        // becomes "job  failed".
        return message.replaceAll(regex, "");
    }

}
