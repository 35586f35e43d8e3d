/*
 * Loads an analytics routing config from JSON and dispatches named events to registered providers.
 * loadConfig fills param groups, requests, per-provider param sets and per-event routes, and it
 * expands "&group" references through expandReferences. sendEvent looks up the event and refreshes
 * the device-derived and timestamp global params. Then, for each entry in providers that the event
 * routes to, it resolves "#name" values from the caller's EventParams or from the global params
 * and passes a VMEvent to that provider's track. Until loadConfig has filled events, sendEvent
 * logs every event as missing.
 */
package com.sybelio.analytics.vmanalytics;

import android.text.TextUtils;
import android.util.Log;

import com.sybelio.accessbrowser.utils.analytics.AnalyticsDeviceInfo;
import com.sybelio.accessbrowser.utils.analytics.AnalyticsWrapper;
import com.sybelio.analytics.GoogleAnalyticsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class VMAnalyticManager implements IVMAnalyticsManager {

    private final static String TAG = "VMAnalyticManager";

    /**
     * Static, so one value is shared by every manager instance; setIdfa stores only non-empty
     * values, and hasIdfa checks it for null.
     */
    public static String idfa;

    public interface IInitializeResolver {
        boolean isEasterEggEnabled();
    }

    /**
     * Immutable key/value pair. Values starting with '&' name a param group to expand, and values
     * starting with '#' name a param to resolve at send time.
     */
    public static class Param {

        public final String key;

        public final String value;

        public Param(String key, String value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }

            if (!(other instanceof Param)) {
                return false;
            }

            Param o = (Param) other;
            // TextUtils.equals treats two null keys, or two null values, as equal.
            return TextUtils.equals(this.key, o.key) && TextUtils.equals(this.value, o.value);
        }

        @Override
        public String toString() {
            return this.key + " = " + this.value;
        }
    }

    /**
     * Per-event routing table keyed by provider name.
     */
    public static class EventDescription {

        public Map<String, Route> routes;

        public EventDescription(
                String name,
                Map<String, Route> routes) {
            this.routes = routes;
        }
    }

    /**
     * Param list plus an optional title. For event routes a null params list means the config had
     * no "params" object, and a null or empty title makes sendEvent fall back to the event name.
     */
    public static class Route {

        public final List<VMAnalyticManager.Param> params;

        public final String title;

        public Route(
                List<VMAnalyticManager.Param> params,
                String title) {
            this.params = params;
            this.title = title;
        }
    }

    /**
     * Per-provider param sets read from the config's "user", "common" and "event_common" objects.
     * sendEvent resolves commonParams into the event's common params and eventCommonParams into
     * its event params.
     */
    public class Provider {

        public List<VMAnalyticManager.Param> userParams = new ArrayList<>();

        public final List<VMAnalyticManager.Param> commonParams = new ArrayList<>();

        public final List<VMAnalyticManager.Param> eventCommonParams = new ArrayList<>();

        public Provider(String name) {

        }
    }

    /**
     * An event reaches a provider only if its route map uses this same name; the provider's common
     * and event_common params apply only if providerConfigs also has that name.
     */
    public final Map<String, IVMAnalyticProvider> providers = new HashMap<>();

    /**
     * Holds values for "#name" lookups that the event params don't supply. The type is Object
     * because "timestamp" is stored as a Long; values are read through toString.
     */
    public final HashMap<String, Object> globalParams = new HashMap<>();

    /**
     * Named param lists that "&name" values expand into. They are loaded first because expanding
     * the other sections looks groups up here.
     */
    public final HashMap<String, Route> paramGroups = new HashMap<>();

    public final HashMap<String, Route> requests = new HashMap<>();

    public final HashMap<String, Provider> providerConfigs = new HashMap<>();

    public final HashMap<String, EventDescription> events = new HashMap<>();

    public final IInitializeResolver resolver;

    /**
     * The resolver is cast to AnalyticsWrapper here when no idfa is known, and always in
     * sendEvent, so it must be an AnalyticsWrapper. The three category values go under "category_"
     * keys, which the refresh in sendEvent never removes.
     */
    public VMAnalyticManager(IInitializeResolver resolver) {
        this.resolver = resolver;

        if (!hasIdfa()) {
            AnalyticsDeviceInfo.getInstance(((AnalyticsWrapper)this.resolver).appContext);
        }

        this.globalParams.put(
                "category_ui",
                GoogleAnalyticsHelper.Category.UI.value);
        this.globalParams.put(
                "category_template",
                GoogleAnalyticsHelper.Category.TEMPLATE.value);
        this.globalParams.put(
                "category_license",
                GoogleAnalyticsHelper.Category.LICENSE.value);
    }

    public void terminate() {
        Log.v(TAG, "Terminate analytics manager");
    }

    // Replaces every "&group" entry with the params of that param group, repeating until none is left.
    public final void expandReferences(List<VMAnalyticManager.Param> params) {
        boolean hasChanged;
        do {
            hasChanged = false;
            Iterator<VMAnalyticManager.Param> it = params.iterator();
            while (it.hasNext()) {
                VMAnalyticManager.Param param = it.next();
                if (param == null
                        || TextUtils.isEmpty(param.value)
                        || param.value.charAt(0) != '&') {
                    continue;
                }

                // The reference is removed before any lookup, so "&" alone or an unknown group
                // name simply disappears from the list.
                it.remove();

                if (param.value.length() < 2) {
                    continue;
                }

                String alias = param.value.substring(1);
                VMAnalyticManager.Route paramAlias = this.paramGroups.get(alias);

                if (paramAlias == null || paramAlias.params == null) {
                    continue;
                }

                params.addAll(paramAlias.params);
                hasChanged = true;
                // Breaking out after addAll is required, because advancing the same iterator over
                // a changed ArrayList throws ConcurrentModificationException. The outer loop then
                // rescans from the start, so references brought in by a group are expanded too.
                // For example, [a=1, x=&g] with g=[b=2, c=3] becomes [a=1, b=2, c=3], with the
                // group's params appended at the end.
                break;
            }
        } while (hasChanged);
    }

    /**
     * Reads four required top-level objects in order: param_groups, requests, providers, events. A
     * missing section or a wrong type throws JSONException, which the outer catch only logs, so
     * earlier sections stay loaded and later ones are left as they were. getString turns numbers
     * and booleans into strings. Entries go into the existing maps, so a second call overwrites
     * same-named entries and keeps the rest.
     */
    public void loadConfig(String rawJson) {
        try {
            JSONObject json = new JSONObject(rawJson);
            JSONObject paramGroups = json.getJSONObject("param_groups");
            for (Iterator<String> it = paramGroups.keys(); it.hasNext(); ) {
                String key = it.next();
                List<Param> params = new ArrayList<>();
                JSONObject paramsObj = (JSONObject) paramGroups.get(key);
                for (Iterator<String> pit = paramsObj.keys(); pit.hasNext(); ) {
                    String paramName = pit.next();
                    params.add(new Param(paramName, paramsObj.getString(paramName)));
                }
                this.paramGroups.put(key, new Route(params, null));
            }
            // Expansion runs only after every group has been read, so a group may refer to one
            // that appears later in the JSON.
            for (Map.Entry<String, Route> e : this.paramGroups.entrySet()) {
                expandReferences(e.getValue().params);
            }
            JSONObject requestObj = json.getJSONObject("requests");
            for (Iterator<String> it = requestObj.keys(); it.hasNext(); ) {
                String requestName = it.next();
                List<Param> requestParams = new ArrayList<>();
                JSONObject requestParamsObj = (JSONObject) requestObj.get(requestName);
                for (Iterator<String> pit = requestParamsObj.keys(); pit.hasNext(); ) {
                    String paramName = pit.next();
                    requestParams.add(new Param(paramName, requestParamsObj.getString(paramName)));
                }
                this.requests.put(requestName, new Route(requestParams, null));
            }
            for (Map.Entry<String, Route> e : this.requests.entrySet()) {
                expandReferences(e.getValue().params);
            }
            JSONObject providersObj = json.getJSONObject("providers");
            for (Iterator<String> it = providersObj.keys(); it.hasNext(); ) {
                String providerName = it.next();
                Provider providerConf = new Provider(providerName);
                JSONObject providerObj = providersObj.getJSONObject(providerName);
                // Each provider must have "user", "common" and "event_common" objects; if one is
                // missing, the outer catch stops loading for the rest of the config.
                JSONObject userObj = providerObj.getJSONObject("user");
                for (Iterator<String> pit = userObj.keys(); pit.hasNext(); ) {
                    String paramName = pit.next();
                    providerConf.userParams.add(new Param(paramName, userObj.getString(paramName)));
                }
                expandReferences(providerConf.userParams);
                JSONObject commonObj = providerObj.getJSONObject("common");
                for (Iterator<String> pit = commonObj.keys(); pit.hasNext(); ) {
                    String paramName = pit.next();
                    providerConf.commonParams.add(new Param(paramName, commonObj.getString(paramName)));
                }
                expandReferences(providerConf.commonParams);
                JSONObject commonEventObj = providerObj.getJSONObject("event_common");
                for (Iterator<String> pit = commonEventObj.keys(); pit.hasNext(); ) {
                    String paramName = pit.next();
                    providerConf.eventCommonParams.add(new Param(paramName, commonEventObj.getString(paramName)));
                }
                expandReferences(providerConf.eventCommonParams);
                this.providerConfigs.put(providerName, providerConf);
            }
            JSONObject eventsObj = json.getJSONObject("events");
            for (Iterator<String> eit = eventsObj.keys(); eit.hasNext(); ) {
                String eventName = eit.next();
                Map<String, Route> routes = new HashMap<>();
                // Event route params are not passed through expandReferences, so "&" values stay
                // as written; sendEvent skips them because they don't start with '#'.
                JSONObject routesObj = ((JSONObject) eventsObj.get(eventName)).getJSONObject("routes");
                for (Iterator<String> rit = routesObj.keys(); rit.hasNext(); ) {
                    String providerName = rit.next();
                    List<Param> paramsList = null;
                    // Parsing errors for a single route are printed and swallowed, leaving
                    // paramsList or title null, and the route is still stored.
                    try {
                        if (routesObj.has(providerName)) {
                            JSONObject routeObj = (JSONObject) routesObj.get(providerName);
                            if (routeObj.has("params")) {
                                JSONObject paramsObj = routeObj.getJSONObject("params");
                                paramsList = new ArrayList<>();
                                for (Iterator<String> prit = paramsObj.keys(); prit.hasNext(); ) {
                                    String paramName = prit.next();
                                    paramsList.add(new Param(paramName, paramsObj.getString(paramName)));
                                }
                            }
                        }
                    } catch (JSONException ignored) {
                        ignored.printStackTrace();
                    }
                    String title = null;
                    try {
                        JSONObject routeObj = (JSONObject) routesObj.get(providerName);
                        if (routeObj.has("title")) {
                            title = routeObj.getString("title");
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    // A route with neither params nor title still registers the provider for this
                    // event.
                    routes.put(providerName, new Route(paramsList, title));
                }
                EventDescription conf = new EventDescription(eventName, routes);
                this.events.put(eventName, conf);
            }

        } catch (JSONException ex) {
            Log.e(TAG, "Error while parsing json");
            ex.printStackTrace();
        }
    }

    /**
     * Null or empty input is ignored and any earlier value is kept; otherwise the value is stored
     * in the static field and as the "idfa" global param.
     */
    public void setIdfa(String idfa) {
        if (TextUtils.isEmpty(idfa)) {
            return;
        }
        VMAnalyticManager.idfa = idfa;
        this.globalParams.put("idfa", VMAnalyticManager.idfa);
    }

    /**
     * Unknown event names are logged and dropped without an exception. important is placed into
     * each VMEvent, and immediate is handed to track.
     */
    public void sendEvent(final String eventName, EventParams eventParams, boolean immediate, boolean important) {
        EventDescription desc = this.events.get(eventName);

        if (desc == null) {
            // Names with the "web_event_" prefix fall back to a config entry named exactly
            // "web_event_", so "web_event_click" uses it when it has no entry of its own; the
            // requested name is still used as the title below.
            if (!TextUtils.isEmpty(eventName) && eventName.startsWith("web_event_")) {
                desc = this.events.get("web_event_");
            }
        }

        if (desc == null) {
            Log.e(TAG, "event " + eventName + " doesn't exist in config");
            return;
        }

        AnalyticsWrapper resolverImpl = (AnalyticsWrapper)this.resolver;

        // refresh device-derived global params when the device info instance changed
        AnalyticsDeviceInfo deviceInfoHolder = AnalyticsDeviceInfo.getInstance(resolverImpl.appContext);
        List<String> outdatedKeys = null;
        // Runs only when the device info instance differs from the cached one. Keys returned by
        // buildRequestParams are written (a known idfa stays), and every other global key that
        // existed before, except "timestamp" and the categories, is removed below.
        if (resolverImpl.deviceInfo != deviceInfoHolder) {
            resolverImpl.deviceInfo = deviceInfoHolder;
            Set<String> keys = resolverImpl.analyticManager.globalParams.keySet();
            outdatedKeys = new ArrayList<>(keys.size());
            outdatedKeys.addAll(keys);
            // Each key returned here is taken out of outdatedKeys, so only keys that this refresh
            // did not supply are left for the cleanup after the timestamp.
            Map<String, String> requestParams = deviceInfoHolder.buildRequestParams(resolverImpl.appContext);
            for (Map.Entry<String, String> requestParam: requestParams.entrySet()) {
                String key = requestParam.getKey();
                resolverImpl.analyticManager.globalParams.put(key, "idfa".equals(key) && hasIdfa() ? idfa : requestParam.getValue());
                outdatedKeys.remove(key);
            }
        }

        // Set on every call as a Long of epoch milliseconds, so "#timestamp" resolves to the send
        // time.
        resolverImpl.analyticManager.globalParams.put("timestamp", System.currentTimeMillis());

        // outdatedKeys is non-null only when the device info instance changed, so calls with an
        // unchanged instance remove nothing.
        if (outdatedKeys != null) {
            for (String key: outdatedKeys) {
                if ("timestamp".equals(key) || key.startsWith("category_")) {
                    continue;
                }
                resolverImpl.analyticManager.globalParams.remove(key);
            }
        }

        // "#name" values are resolved from the event params first, then from the global params
        for (Map.Entry<String, IVMAnalyticProvider> providerEntry : this.providers.entrySet()) {
            String providerName = providerEntry.getKey();
            Route providerRoute = desc.routes.get(providerName);
            if (providerRoute == null) {
                continue;
            }
            // A null or empty route title falls back to the requested event name.
            String title = TextUtils.isEmpty(providerRoute.title) ? eventName : providerRoute.title;
            List<Param> routeParams = new ArrayList<>();
            if (providerRoute.params != null) {
                for (Param routeParam : providerRoute.params) {
                    // Only values beginning with '#' are used; literal values are skipped, and a
                    // name found in neither the event params nor the globals is dropped. For
                    // example, route screen="#page" with event param page=home yields screen=home;
                    // with no page anywhere, the param is left out.
                    if (routeParam.value.length() <= 0 || routeParam.value.charAt(0) != '#') {
                        continue;
                    }

                    String paramName = routeParam.value.substring(1);
                    // eventParams is dereferenced here, so it must be non-null whenever a route
                    // has a '#' value.
                    String paramValue = eventParams.getParam(paramName);

                    if (paramValue == null) {
                        Object globalValue = this.globalParams.get(paramName);

                        if (globalValue == null) {
                            continue;
                        }

                        paramValue = globalValue.toString();
                    }

                    routeParams.add(new Param(routeParam.key, paramValue));
                }
            }
            // Provider-wide common params use the same '#' resolution but go into the VMEvent's
            // separate common list.
            Provider providerConf = this.providerConfigs.get(providerName);
            List<Param> providerCommon = providerConf == null ? null : providerConf.commonParams;
            List<Param> commonParams = new ArrayList<>();
            if (providerCommon != null) {
                for (Param providerCommonParam : providerCommon) {
                    if (providerCommonParam.value.length() <= 0 || providerCommonParam.value.charAt(0) != '#') {
                        continue;
                    }
                    String paramName = providerCommonParam.value.substring(1);
                    String paramValue = eventParams.getParam(paramName);
                    if (paramValue == null) {
                        Object globalValue = this.globalParams.get(paramName);
                        if (globalValue == null) {
                            continue;
                        }
                        paramValue = globalValue.toString();
                    }
                    commonParams.add(new Param(providerCommonParam.key, paramValue));
                }
            }
            // event_common params are resolved the same way and appended after the route's own
            // params, so they travel as ordinary event params.
            Provider commonEventConf = this.providerConfigs.get(providerName);
            List<Param> eventCommonParams = commonEventConf == null ? null : commonEventConf.eventCommonParams;
            if (eventCommonParams != null) {
                for (Param providerCommonEventParam : eventCommonParams) {
                    if (providerCommonEventParam.value.length() <= 0 || providerCommonEventParam.value.charAt(0) != '#') {
                        continue;
                    }
                    String paramName = providerCommonEventParam.value.substring(1);
                    String paramValue = eventParams.getParam(paramName);
                    if (paramValue == null) {
                        Object globalValue = this.globalParams.get(paramName);
                        if (globalValue == null) {
                            continue;
                        }
                        paramValue = globalValue.toString();
                    }
                    routeParams.add(new Param(providerCommonEventParam.key, paramValue));
                }
            }
            IVMAnalyticProvider provider = providerEntry.getValue();
            // A fresh VMEvent is built for each provider, since each one's resolved params can
            // differ.
            IVMAnalyticProvider.VMEvent vmEvent = new IVMAnalyticProvider.VMEvent(
                    title,
                    routeParams,
                    commonParams,
                    important);
            provider.track(vmEvent, immediate);
        }

    }

    /**
     * True once idfa holds a non-null value, which setIdfa assigns only for non-empty input; both
     * the constructor and the device refresh in sendEvent check it.
     */
    public static boolean hasIdfa() {
        return idfa != null;
    }

}
