/*
 * Defines the provider contract: track receives a finished VMEvent plus an immediate flag. VMEvent
 * carries a title, resolved event params, common params and an importance flag. It can be rendered
 * as JSON, as a URL query string or as log text, and it can be written to and rebuilt from a
 * Parcel. EventWithNum pairs an event with a long number for parceling.
 * VMAnalyticManager.sendEvent builds one VMEvent per routed provider and hands it to that
 * provider's track.
 */
package com.sybelio.analytics.vmanalytics;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public interface IVMAnalyticProvider {

    /**
     * Common base for providers; FirebaseAnalyticsProvider extends it and supplies track.
     */
    public abstract class BaseVMAnalyticProvider implements IVMAnalyticProvider {

        public BaseVMAnalyticProvider() {
            new HashMap<>();
            new HashMap<>();
        }

    }

    /**
     * Parcelable pair of an event and a long. The event is written first and read first, so the
     * field order in writeToParcel and in the Parcel constructor must stay matched.
     */
    static class EventWithNum implements Parcelable {

        public final VMEvent event;

        public final long num;

        public EventWithNum(VMEvent event, long num) {
            this.event = event;
            this.num = num;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dst, int flags) {
            dst.writeParcelable(this.event, flags);
            dst.writeLong(this.num);
        }

        private EventWithNum(Parcel src) {
            // Uses VMEvent's class loader so that the nested Parcelable can be found when
            // unparceling.
            this.event = src.readParcelable(VMEvent.class.getClassLoader());
            this.num = src.readLong();
        }

        public static final Parcelable.Creator<EventWithNum> CREATOR = new Creator<EventWithNum>() {
            @Override
            public EventWithNum createFromParcel(Parcel parcel) {
                return new EventWithNum(parcel);
            }

            @Override
            public EventWithNum[] newArray(int i) {
                return new EventWithNum[i];
            }
        };
    }

    /**
     * The constructor keeps the lists it is given as they are, so later changes to them by the
     * creator show through in the event.
     */
    static class VMEvent implements Parcelable {

        public final String name;

        /**
         * Event-specific params; sendEvent fills this list with resolved route params followed by
         * resolved event_common params.
         */
        public final List<VMAnalyticManager.Param> params;

        /**
         * Provider-wide common params; toJson renders them separately as "common_params", and
         * toString and toQueryString leave them out.
         */
        public final List<VMAnalyticManager.Param> commonParams;

        public final boolean important;

        public VMEvent(String name, List<VMAnalyticManager.Param> params,
                List<VMAnalyticManager.Param> commonParams, boolean important) {
            this.name = name;
            this.params = params;
            this.commonParams = commonParams;
            this.important = important;
        }

        public int estimatedLength() {
            // Capacity hint only: 75 characters for the name and flag plus 20 per param, so 3
            // params give 135.
            return 75 + this.params.size() * 20;
        }

        /**
         * Produces {"v":1,"event":name,"params":{...,"important":bool},"common_params":{...}} with
         * trimmed values. "important" is put after the params, so a param with that key is
         * overwritten, and a repeated key keeps its last value.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("v", 1);
            jsonObject.put("event", this.name);
            JSONObject paramsObject = new JSONObject();
            for (VMAnalyticManager.Param param : this.params) {
                String value = param.value.trim();
                if (value != null) {
                    paramsObject.put(param.key, value);
                }
            }
            paramsObject.put("important", this.important);
            jsonObject.put("params", paramsObject);
            JSONObject commonParamsObj = new JSONObject();
            for (VMAnalyticManager.Param param : this.commonParams) {
                String value = param.value.trim();
                if (value != null) {
                    commonParamsObj.put(param.key, value);
                }
            }
            jsonObject.put("common_params", commonParamsObj);
            return jsonObject;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(estimatedLength());
            appendTo(sb);
            return sb.toString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dst, int flags) {
            // The field order here must match the Parcel constructor: name, important as 1 or 0,
            // then a count followed by key/value pairs for params, then the same for common
            // params.
            dst.writeString(this.name);
            dst.writeInt(this.important ? 1 : 0);
            if (this.params != null) {
                dst.writeInt(this.params.size());
                for (VMAnalyticManager.Param param : this.params) {
                    dst.writeString(param.key);
                    dst.writeString(param.value);
                }
            }
            if (this.commonParams != null) {
                dst.writeInt(this.commonParams.size());
                for (VMAnalyticManager.Param param : this.commonParams) {
                    dst.writeString(param.key);
                    dst.writeString(param.value);
                }
            }
        }

        public StringBuilder appendTo(StringBuilder sb) {
            sb.append(this.name);
            // The ", Params = {" block is written only for a non-empty list, which guarantees a
            // trailing ", " for setLength to cut. Name "open" with one param page=home gives
            // "open, Params = {page = home}, important = false". Common params are not included.
            if (this.params.size() > 0) {
                sb.append(", Params = {");
                for (VMAnalyticManager.Param param : this.params) {
                    sb.append(param.key).append(" = ").append(param.value).append(", ");
                }
                sb.setLength(sb.length() - 2);
                sb.append('}');
            }
            sb.append(", important = ").append(this.important);
            return sb;
        }

        private VMEvent(Parcel src) {
            this.name = src.readString();
            this.important = src.readInt() != 0;
            int size = src.readInt();
            // Both lists are rebuilt as new ArrayLists, so an unparceled event owns its own lists.
            this.params = new ArrayList<>();
            for (int i = 0; i < size; ++i) {
                this.params.add(new VMAnalyticManager.Param(src.readString(), src.readString()));
            }
            size = src.readInt();
            this.commonParams = new ArrayList<>();
            for (int i = 0; i < size; ++i) {
                this.commonParams.add(new VMAnalyticManager.Param(src.readString(), src.readString()));
            }
        }

        // Builds "event=name&key=value..." or, for a non-negative index, "event[i]=name&key[i]=value..."
        public final String toQueryString(int keyIndex) {
            // With keyIndex 2 the suffix is "[2]=", so name "open" with param page=home gives
            // "event[2]=open&page[2]=home".
            String keySuffix = keyIndex < 0 ? "=" : "[" + String.valueOf(keyIndex) + "]=";
            StringBuilder sb = new StringBuilder();
            sb.append("event").append(keySuffix).append(this.name);
            // Values are trimmed, skipped when empty, cut to their first 256 characters and then
            // URL-encoded; the keys and the event name are appended without encoding.
            for (VMAnalyticManager.Param param : this.params) {
                String value = param.value.trim();
                if (TextUtils.isEmpty(value)) {
                    continue;
                }
                sb.append("&" + param.key).append(keySuffix).append(encode(value.length() > 256 ? value.substring(0, 256) : value));
            }
            // URLEncoder turns spaces in values into '+', so this replacement only affects spaces
            // in the event name and the keys.
            return sb.toString().replace(' ', '_');
        }

        /**
         * Tries UTF-8 first, then the one-argument URLEncoder.encode with the platform default.
         * Each failure is reported to Crashlytics and printed, and "encode_error" is returned when
         * both attempts fail.
         */
        private static String encode(String value) {
            try {
                return URLEncoder.encode(value, "utf-8");
            } catch (Throwable ex) {
                Crashlytics.logException(ex);
                ex.printStackTrace();
            }
            try {
                return URLEncoder.encode(value);
            } catch (Throwable ex) {
                Crashlytics.logException(ex);
                ex.printStackTrace();
            }
            return "encode_error";
        }

        public static final Parcelable.Creator<VMEvent> CREATOR = new Creator<VMEvent>() {
            @Override
            public VMEvent createFromParcel(Parcel parcel) {
                return new VMEvent(parcel);
            }

            @Override
            public VMEvent[] newArray(int i) {
                return new VMEvent[i];
            }
        };
    }

    /**
     * Called by VMAnalyticManager.sendEvent once for each provider that has a route for the event;
     * immediate is passed through from sendEvent unchanged.
     */
    void track(VMEvent event, boolean immediate);

}
