/*
 * Gson model of one action: an id, tag metadata, a display name, the owning platform, an icon name
 * and jump data that says how the action is launched. The short JSON keys come from
 * @SerializedName, so the Java field names never appear in the JSON. Jump data is polymorphic.
 * When reading, ActionJumpDataAdapter picks a concrete subclass from the keys the JSON object
 * holds. When writing, it picks the subclass from getType(). Each enum pairs a Chinese display
 * label from toString() with toFormatString(), which returns the token used in the JSON.
 */
package ltd.comer.clickassistant.action;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class ActionModel {

    @SerializedName("id")
    public String id;

    @SerializedName("tags")
    public Tags tags;


    @SerializedName("name")
    public String actionName;

    @SerializedName("to")
    public ActionBelongsTo belongsTo;

    @SerializedName("ic")
    public String iconName;


    @SerializedName("jump")
    public ActionJumpData jumpData;


    public ActionModel(String id, Tags tags, String actionName, ActionBelongsTo belongsTo, String iconName, ActionJumpData jumpData) {
        this.id = id;
        this.tags = tags;
        this.actionName = actionName;
        this.belongsTo = belongsTo;
        this.iconName = iconName;
        this.jumpData = jumpData;
    }


    /**
     * Fallback jump target, chosen for any jump object that has neither a url nor an oid key,
     * including an empty object.
     */
    static class ComponentJumpData extends ActionJumpData {
        @SerializedName("name")
        String name;

        @Override
        JumpDataType getType() {
            return JumpDataType.COMPONENT;
        }
    }

    /**
     * Selected when the JSON has an oid key and no url key; path is read from the same object.
     */
    static class WechatSDKJumpData extends ActionJumpData {
        @SerializedName("oid")
        String originalID;

        @SerializedName("path")
        String path;

        @Override
        JumpDataType getType() {
            return JumpDataType.WECHAT_SDK;
        }
    }

    /**
     * Selected whenever the JSON object has a url key, whatever other keys it holds.
     */
    static class SchemeURLJumpData extends ActionJumpData {
        @SerializedName("url")
        String url;

        @Override
        JumpDataType getType() {
            return JumpDataType.SCHEME_URL;
        }
    }

    /**
     * The serializer switches on getType(), so each subclass must return its own constant.
     */
    abstract static class ActionJumpData {
        abstract JumpDataType getType();
    }

    enum JumpDataType {
        SCHEME_URL,
        WECHAT_SDK,
        COMPONENT
    }

    public static class Tags {
        @SerializedName("area")
        public String administrativeArea;

        @SerializedName("lc")
        public String locality;

        @SerializedName("rcmd")
        public String recommend;

        @SerializedName("cli")
        public ActionClient client;
    }

    public enum ActionBelongsTo {
        @SerializedName("wx")
        WECHAT,
        @SerializedName("ali")
        ALIPAY,
        @SerializedName("union")
        UNIONPAY,
        /**
         * The empty JSON string maps to EMPTY, so "to": "" reads as a real constant rather than
         * null.
         */
        @SerializedName("")
        EMPTY,
        ;

        /**
         * The trailing return null only satisfies the compiler, since every constant has a case.
         */
        @Override
        public String toString() {
            switch (this) {
                case WECHAT:
                    return "微信";
                case ALIPAY:
                    return "支付宝";
                case UNIONPAY:
                    return "云闪付";
                case EMPTY:
                    return "";
            }
            return null;
        }

        public String toFormatString() {
            switch (this) {
                case WECHAT:
                    return "wx";
                case ALIPAY:
                    return "ali";
                case UNIONPAY:
                    return "union";
                case EMPTY:
                    return "";
            }
            return null;
        }
    }

    public enum ActionClient {
        @SerializedName("app")
        APPLICATION,
        @SerializedName("mp")
        MINI_PROGRAM,
        ;

        @Override
        public String toString() {
            switch (this) {
                case APPLICATION:
                    return "APP";
                case MINI_PROGRAM:
                    return "小程序";
            }
            return null;
        }

        public String toFormatString() {
            switch (this) {
                case APPLICATION:
                    return "app";
                case MINI_PROGRAM:
                    return "mp";
            }
            return null;
        }
    }

    /**
     * Reading tests the keys in order: url first, then oid, then the fallback. So
     * {"url":"u","oid":"o"} becomes SchemeURLJumpData, and {"name":"n"} becomes ComponentJumpData.
     */
    static class ActionJumpDataAdapter implements JsonDeserializer<ActionJumpData>, JsonSerializer<ActionJumpData> {
        @Override
        public ActionJumpData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();
            if (jsonObject.get("url") != null) {
                // Deserializing to the concrete subclass type, not ActionJumpData, means an
                // adapter bound to the base type is not invoked again for this object.
                return context.deserialize(json, new TypeToken<SchemeURLJumpData>() {
                }.getType());
            } else if (jsonObject.get("oid") != null) {
                return context.deserialize(json, new TypeToken<WechatSDKJumpData>() {
                }.getType());
            } else {
                return context.deserialize(json, new TypeToken<ComponentJumpData>() {
                }.getType());
            }
        }

        @Override
        public JsonElement serialize(ActionJumpData src, Type typeOfSrc, JsonSerializationContext context) {
            // A null source, or a subclass whose getType() returns null, is rejected here before
            // the switch.
            if (src == null || src.getType() == null) throw new AssertionError("");
            switch (src.getType()) {
                case SCHEME_URL:
                    // Passing the concrete class makes Gson write that subclass's own fields, such
                    // as url here.
                    return context.serialize(src, SchemeURLJumpData.class);
                case WECHAT_SDK:
                    return context.serialize(src, WechatSDKJumpData.class);
                case COMPONENT:
                    return context.serialize(src, ComponentJumpData.class);
            }
            throw new IllegalStateException("Unexpected value: " + src.getType());
        }
    }
}
