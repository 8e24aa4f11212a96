/*
 * Holds request fields that toJson writes as one JSON object through a shared Gson instance.
 * Gson's default settings leave null fields out of that object.
 */
package id.co.belviria.postmaterial.connection;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class JsonPayload {
    private static final Gson gson = new Gson();
    @SerializedName("userId")
    public String userId;
    @SerializedName("workSpace")
    public String workSpace;
    @SerializedName("stockList")
    public String stockList;
    @SerializedName("token")
    public String token;
    @SerializedName("stockId")
    public String stockId;

    public String toJson() {
        return gson.toJson(this);
    }
}
