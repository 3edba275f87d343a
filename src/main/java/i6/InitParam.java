package i6;

import org.json.JSONObject;

/**
 * The security SDK's init param: the JSON content as the caller gives it, and the scene it is for.
 */
public class InitParam {
    public String content;
    public String scene;

    public String getAppName() {
        return read("appName");
    }

    public String getWorkspaceId() {
        return read("workspaceId");
    }

    public String getAppId() {
        return read("appId");
    }

    public String getProductKey() {
        return read("productKey");
    }

    public String getSecretKey() {
        return read("secretKey");
    }

    /** A key that is absent, or content that is not JSON, reads as null. */
    private String read(String key) {
        try {
            JSONObject json = new JSONObject(content);
            return json.has(key) ? json.getString(key) : null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "InitParam{scene=" + scene + ", content=" + content + "}";
    }
}
