/*
 * Holds one skin record (texture, signature, model, cape) and converts it to and from JSON with
 * Gson, using the field names as JSON keys. Every failure path in fromJson returns a default
 * instance, so callers get an object with texture "" instead of an exception.
 */
package valdarel.vlastskin.skin;

import com.google.gson.Gson;

public class SkinData {
    private String texture;
    private String signature;
    private String model;
    private String cape;
    
    public SkinData(String texture, String signature, String model) {
        this.texture = texture;
        this.signature = signature;
        this.model = model;
        // The cape starts as "" rather than null, so getCape callers can test isEmpty without a
        // null check.
        this.cape = "";
    }
    
    public SkinData() {
        this("", "", "default");
    }
    
    public String getTexture() {
        return texture;
    }
    
    public void setTexture(String texture) {
        this.texture = texture;
    }
    
    public String getSignature() {
        return signature;
    }
    
    public void setSignature(String signature) {
        this.signature = signature;
    }
    
    public String getModel() {
        return model;
    }
    
    public void setModel(String model) {
        this.model = model;
    }
    
    public String getCape() {
        return cape;
    }
    
    public void setCape(String cape) {
        this.cape = cape;
    }
    
    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
    
    public static SkinData fromJson(String json) {
        // Null, empty and malformed input all give the same result: texture "", signature "",
        // model "default", cape "".
        if (json == null || json.isEmpty()) {
            return new SkinData();
        }
        
        try {
            Gson gson = new Gson();
            return gson.fromJson(json, SkinData.class);
        } catch (Exception e) {
            return new SkinData();
        }
    }
    
    public static SkinData fromMojangProfile(String texture, String signature) {
        return new SkinData(texture, signature, "default");
    }
    
    /**
     * An empty texture counts as invalid, which is how a default instance from fromJson can be
     * told apart from real data.
     */
    public boolean isValid() {
        return texture != null && !texture.isEmpty();
    }
}
