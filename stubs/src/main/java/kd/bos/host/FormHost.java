// Stand-in for the platform's forms: the host side. It opens pages (view, data model, page cache, plugin),
// fires their events, and answers with what the view recorded.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * A form's layout, {"plugin", "list", "controls", "dates": [date fields]}, is read from form/{formId}.json on the
 * classpath; what the request declares comes on top of it.
 * open: {"formId", "plugin": class name, "customParams": {...}, "list": bool, "rows": [pk...],
 * "selectedRows": [pk...], "controls": {"key": "Label|Image|CustomControl|CardEntry|BillList|Control"},
 * "parentPageId", "mainPageId"}. A page opened with parentPageId and no customParams gets the custom params
 * its parent showed that form with. Keys not declared in "controls" are plain controls
 * (a list page's "billlistap" is a BillList).
 * event: {"pageId", "type", ...}: click {"key"}, itemClick {"key", "itemKey"}, custom {"key", "eventName",
 * "eventArgs"}, rowClick {"key", "row"}, setValue {"field", "value", "row"}, closed {"actionId",
 * "returnData"} or {"childPageId"} (data the child returned), confirm {"callBackId", "result": Yes|No|OK|Cancel},
 * listSelect {"rows": [pk...]}.
 * Both answer the page's cumulative record, "last" (what the call added or changed) and "error" if it failed.
 */
public class FormHost {

    private static final Log LOG = LogFactory.getLog(FormHost.class);

    private static final Map<String, Page> PAGES = new ConcurrentHashMap<>();

    private static final Map<String, Function<String, Control>> CONTROL_TYPES = Map.of("Control", Control::new,
            "Label", Label::new, "Image", Image::new, "CustomControl", CustomControl::new, "CardEntry", CardEntry::new,
            "BillList", BillList::new);

    /**
     * Fires only registerListener and then afterCreateNewData. The platform opens a page with more
     * plugin events, such as afterBindData, which never run here.
     */
    public static synchronized JSONObject open(JSONObject req) {
        Page page = null;
        JSONObject before = null;
        try {
            String parentId = req.getString("parentPageId");
            page = new Page(req, parentId == null ? null : page(parentId));
            PAGES.put(page.pageId, page);
            before = page.record();
            if (page.plugin != null) {
                page.plugin.registerListener(new EventObject(page));
                page.plugin.afterCreateNewData(new EventObject(page.model));
            }
            return answer(page, before, null);
        } catch (Exception e) {
            return answer(page, before, e);
        }
    }

    public static synchronized JSONObject event(JSONObject req) {
        Page page = null;
        JSONObject before = null;
        try {
            page = page(req.getString("pageId"));
            before = page.record();
            if (page.closed) {
                throw new IllegalStateException("page is closed: " + page.pageId);
            }
            page.fire(req);
            return answer(page, before, null);
        } catch (Exception e) {
            return answer(page, before, e);
        }
    }

    private static Page page(String pageId) {
        Page page = pageId == null ? null : PAGES.get(pageId);
        if (page == null) {
            throw new IllegalArgumentException("no open page " + pageId);
        }
        return page;
    }

    private static JSONObject answer(Page page, JSONObject before, Exception error) {
        JSONObject res = page == null ? new JSONObject(true) : page.record();
        if (before != null) {
            Object last = diff(before, res);
            res.put("last", last == null ? new JSONObject() : json(last));
        }
        if (error != null) {
            Throwable cause = error instanceof InvocationTargetException ? error.getCause() : error;
            LOG.error("form call failed", cause);
            res.put("error", cause.toString());
        }
        return res;
    }

    /** What after adds to or changes in before: new tail items of arrays, changed keys of objects. */
    static Object diff(Object before, Object after) {
        if (before instanceof JSONObject && after instanceof JSONObject) {
            JSONObject d = new JSONObject(true);
            for (Map.Entry<String, Object> e : ((JSONObject) after).entrySet()) {
                Object x = diff(((JSONObject) before).get(e.getKey()), e.getValue());
                if (x != null) {
                    d.put(e.getKey(), x);
                }
            }
            return d.isEmpty() ? null : d;
        }
        if (before instanceof JSONArray && after instanceof JSONArray) {
            JSONArray b = (JSONArray) before;
            JSONArray a = (JSONArray) after;
            if (a.size() >= b.size() && a.subList(0, b.size()).equals(b)) {
                return a.size() == b.size() ? null : new JSONArray(new ArrayList<>(a.subList(b.size(), a.size())));
            }
            return a;
        }
        return Objects.equals(before, after) ? null : after;
    }

    /** A JSON copy of a value: dates as text, enums by name, data rows by id, other objects by their fields. */
    static Object json(Object v) {
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean) {
            return v;
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof DynamicObject) {
            return json(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Map) {
            JSONObject o = new JSONObject(true);
            ((Map<?, ?>) v).forEach((k, x) -> o.put(String.valueOf(k), json(x)));
            return o;
        }
        if (v instanceof Iterable) {
            JSONArray a = new JSONArray();
            ((Iterable<?>) v).forEach(x -> a.add(json(x)));
            return a;
        }
        if (v.getClass().isArray()) {
            JSONArray a = new JSONArray();
            for (int i = 0; i < Array.getLength(v); i++) {
                a.add(json(Array.get(v, i)));
            }
            return a;
        }
        if (v.getClass().getName().startsWith("java.") || v.getClass().getName().startsWith("kd.bos.orm.")) {
            return v.toString();
        }
        JSONObject o = new JSONObject(true);
        try {
            for (Class<?> c = v.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                        f.setAccessible(true);
                        o.putIfAbsent(f.getName(), json(f.get(v)));
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    private static List<Object> pks(JSONArray rows) {
        List<Object> pks = new ArrayList<>();
        if (rows != null) {
            for (Object pk : rows) {
                pks.add(pk instanceof Integer || pk instanceof Long ? (Object) ((Number) pk).longValue() : pk);
            }
        }
        return pks;
    }

    /** One open page: its view (a list view when opened as a list), model, page cache and plugin. */
    static class Page implements IListView {

        final String pageId = UUID.randomUUID().toString().replace("-", "");
        final String formId;
        final String parentPageId;
        final String mainPageId;
        final boolean list;
        final FormShowParameter param;
        final Model model;
        final AbstractFormPlugin plugin;
        final List<Object> rows;
        List<Object> selected;
        final Map<String, String> controlTypes = new LinkedHashMap<>();
        final Map<String, Control> controls = new LinkedHashMap<>();
        final JSONObject controlState = new JSONObject(true);
        final Map<String, String> cache = new LinkedHashMap<>();
        final List<FormShowParameter> shown = new ArrayList<>();
        final JSONArray forms = new JSONArray();
        final JSONArray messages = new JSONArray();
        final JSONArray confirms = new JSONArray();
        final JSONArray operationResults = new JSONArray();
        Object returnData;
        boolean returned;
        boolean closed;

        Page(JSONObject req, Page parent) throws ReflectiveOperationException, IOException {
            formId = req.getString("formId");
            JSONObject layout = layout(formId);
            parentPageId = parent == null ? null : parent.pageId;
            mainPageId = req.getString("mainPageId");
            list = req.getBooleanValue("list") || layout.getBooleanValue("list");
            param = list ? new ListShowParameter() : new FormShowParameter();
            param.setFormId(formId);
            FormShowParameter given = parent == null ? null : parent.linkChild(formId, pageId);
            if (req.containsKey("customParams")) {
                param.setCustomParams(req.getJSONObject("customParams"));
            } else if (given != null) {
                param.setCustomParams(given.getCustomParams());
            }
            rows = pks(req.getJSONArray("rows"));
            selected = pks(req.getJSONArray("selectedRows"));
            if (list) {
                controlTypes.put("billlistap", "BillList");
            }
            for (JSONObject types : new JSONObject[]{layout.getJSONObject("controls"), req.getJSONObject("controls")}) {
                if (types != null) {
                    types.forEach((k, t) -> controlTypes.put(k, String.valueOf(t)));
                }
            }
            model = new Model(new DynamicObject(formId), layout.getJSONArray("dates"));
            String pluginName = req.containsKey("plugin") ? req.getString("plugin") : layout.getString("plugin");
            plugin = pluginName == null ? null
                    : (AbstractFormPlugin) Class.forName(pluginName).getDeclaredConstructor().newInstance();
            if (plugin != null) {
                plugin.setView(this);
            }
        }

        private static JSONObject layout(String formId) throws IOException {
            try (InputStream in = FormHost.class.getClassLoader().getResourceAsStream("form/" + formId + ".json")) {
                return in == null ? new JSONObject() : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }

        /** Links the latest form shown with this id and not yet opened to the child page; null if none. */
        FormShowParameter linkChild(String childFormId, String childPageId) {
            for (int i = shown.size() - 1; i >= 0; i--) {
                JSONObject form = forms.getJSONObject(i);
                if (Objects.equals(childFormId, form.getString("formId")) && !form.containsKey("pageId")) {
                    form.put("pageId", childPageId);
                    return shown.get(i);
                }
            }
            return null;
        }

        JSONObject record() {
            JSONObject r = new JSONObject(true);
            r.put("pageId", pageId);
            r.put("formId", formId);
            r.put("parentPageId", parentPageId);
            if (list) {
                r.put("rows", json(rows));
                r.put("selectedRows", json(selected));
            }
            r.put("forms", json(forms));
            r.put("messages", json(messages));
            r.put("confirms", json(confirms));
            r.put("operationResults", json(operationResults));
            r.put("model", model.record());
            r.put("controls", json(controlState));
            r.put("pageCache", json(cache));
            if (returned) {
                r.put("returnData", json(returnData));
            }
            r.put("closed", closed);
            return r;
        }

        void fire(JSONObject req) {
            String type = req.getString("type");
            String key = req.getString("key");
            switch (type == null ? "" : type) {
                case "click": {
                    Control control = getControl(key);
                    List<ClickListener> listeners = new ArrayList<>(control.getClickListeners());
                    check(!listeners.isEmpty(), "no click listener on " + key);
                    listeners.forEach(l -> l.click(new EventObject(control)));
                    break;
                }
                case "itemClick": {
                    Control control = getControl(key);
                    List<ItemClickListener> listeners = new ArrayList<>(control.getItemClickListeners());
                    check(!listeners.isEmpty(), "no item click listener on " + key);
                    listeners.forEach(l -> l.itemClick(new ItemClickEvent(control, req.getString("itemKey"))));
                    break;
                }
                case "custom": {
                    Object args = req.get("eventArgs");
                    String argText = args == null || args instanceof String ? (String) args : JSON.toJSONString(args);
                    if (plugin != null) {
                        Object source = key == null ? this : getControl(key);
                        plugin.customEvent(new CustomEventArgs(source, req.getString("eventName"), argText));
                    }
                    break;
                }
                case "rowClick": {
                    Control control = getControl(key);
                    check(control instanceof CardEntry, key + " is not declared as a CardEntry");
                    List<RowClickEventListener> listeners = new ArrayList<>(((CardEntry) control).getRowClickListeners());
                    check(!listeners.isEmpty(), "no row click listener on " + key);
                    listeners.forEach(l -> l.entryRowClick(new RowClickEvent(control, req.getIntValue("row"))));
                    break;
                }
                case "setValue":
                    model.setFromClient(req.getString("field"), req.get("value"), req.getInteger("row"));
                    break;
                case "closed":
                    closedCallBack(req);
                    break;
                case "confirm":
                    confirmCallBack(req.getString("callBackId"), req.getString("result"));
                    break;
                case "listSelect": {
                    check(list, "not a list page");
                    List<Object> pks = pks(req.getJSONArray("rows"));
                    check(rows.isEmpty() || rows.containsAll(pks), "rows not in the list: " + pks);
                    selected = pks;
                    break;
                }
                default:
                    throw new IllegalArgumentException("unknown event type " + type);
            }
        }

        private void closedCallBack(JSONObject req) {
            String childPageId = req.getString("childPageId");
            String actionId = req.getString("actionId");
            int index = -1;
            for (int i = shown.size() - 1; i >= 0 && index < 0; i--) {
                CloseCallBack cb = shown.get(i).getCloseCallBack();
                boolean match = childPageId != null ? childPageId.equals(forms.getJSONObject(i).getString("pageId"))
                        : cb != null && Objects.equals(actionId, cb.getActionId());
                index = match ? i : -1;
            }
            check(index >= 0, "no form shown with " + (childPageId != null ? "page " + childPageId : "action id " + actionId));
            CloseCallBack cb = shown.get(index).getCloseCallBack();
            check(cb != null, "the form shown as page " + childPageId + " has no CloseCallBack");
            Object data = req.containsKey("returnData") || childPageId == null ? req.get("returnData")
                    : page(childPageId).returnData;
            forms.getJSONObject(index).put("closedCallBack", true);
            cb.getPlugin().closedCallBack(new ClosedCallBackEvent(this, cb.getActionId(), data));
        }

        private void confirmCallBack(String callBackId, String result) {
            MessageBoxResult answer = "Yes".equals(result) || "OK".equals(result) ? MessageBoxResult.Yes
                    : "No".equals(result) || "Cancel".equals(result) ? MessageBoxResult.No : null;
            check(answer != null, "result must be Yes, No, OK or Cancel: " + result);
            JSONObject confirm = null;
            for (int i = confirms.size() - 1; i >= 0 && confirm == null; i--) {
                JSONObject c = confirms.getJSONObject(i);
                confirm = Objects.equals(callBackId, c.getString("callBackId")) && !c.containsKey("answer") ? c : null;
            }
            check(confirm != null, "no open confirm with callBackId " + callBackId);
            confirm.put("answer", result);
            if (plugin != null) {
                plugin.confirmCallBack(new MessageBoxClosedEvent(this, callBackId, answer));
            }
        }

        private static void check(boolean ok, String message) {
            if (!ok) {
                throw new IllegalArgumentException(message);
            }
        }

        private JSONObject controlState(String key) {
            JSONObject state = controlState.getJSONObject(key);
            if (state == null) {
                state = new JSONObject(true);
                controlState.put(key, state);
            }
            return state;
        }

        private void controlChanged(String key, String what, Object value) {
            JSONObject state = controlState(key);
            if ("clearSelection".equals(what) || "refresh".equals(what)) {
                state.put(what, state.getIntValue(what) + 1);
                if ("clearSelection".equals(what)) {
                    selected = new ArrayList<>();
                }
            } else {
                state.put(what, json(value));
            }
        }

        @Override
        public String getPageId() {
            return pageId;
        }

        @Override
        public FormShowParameter getFormShowParameter() {
            return param;
        }

        @Override
        public IDataModel getModel() {
            return model;
        }

        @Override
        public IPageCache getPageCache() {
            return new IPageCache() {
                @Override
                public String get(String key) {
                    return cache.get(key);
                }

                @Override
                public void put(String key, String value) {
                    cache.put(key, value);
                }

                @Override
                public void remove(String key) {
                    cache.remove(key);
                }
            };
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T extends Control> T getControl(String key) {
            Control control = controls.get(key);
            if (control == null) {
                String type = controlTypes.getOrDefault(key, "Control");
                check(CONTROL_TYPES.containsKey(type), "unknown control type " + type + " of " + key);
                control = CONTROL_TYPES.get(type).apply(key);
                control.setRecorder((what, value) -> controlChanged(key, what, value));
                controls.put(key, control);
            }
            return (T) control;
        }

        /**
         * Returns only a view proxy, which records each call under the control's "methods" in the
         * page record; no client runs the method. A service type the proxy does not implement
         * throws, whereas the platform offers other view services too.
         */
        @Override
        public <T> T getService(Class<T> type) {
            IClientViewProxy proxy = (key, method, args) -> {
                JSONObject call = new JSONObject(true);
                call.put("method", method);
                call.put("args", json(args));
                JSONObject state = controlState(key);
                if (!state.containsKey("methods")) {
                    state.put("methods", new JSONArray());
                }
                state.getJSONArray("methods").add(call);
            };
            check(type.isInstance(proxy), "no view service " + type.getName());
            return type.cast(proxy);
        }

        /**
         * Unlike the platform, this needs the open request to name mainPageId. Without it the
         * result is null, and an id of a page that is not open throws.
         */
        @Override
        public IFormView getMainView() {
            return mainPageId == null ? null : page(mainPageId);
        }

        @Override
        public ListSelectedRowCollection getSelectedRows() {
            check(list, "not a list page");
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            selected.forEach(pk -> rows.add(new ListSelectedRow(pk)));
            return rows;
        }

        /**
         * Unlike the platform, which shows the form, this records the parameter and opens nothing.
         * A later open request with this page as parentPageId becomes the child page and is linked
         * to the latest unlinked entry with the same formId.
         */
        @Override
        public void showForm(FormShowParameter parameter) {
            JSONObject form = new JSONObject(true);
            form.put("formId", parameter.getFormId());
            form.put("caption", parameter.getCaption());
            form.put("showType", json(parameter.getOpenStyle().getShowType()));
            form.put("customParams", json(parameter.getCustomParams()));
            CloseCallBack cb = parameter.getCloseCallBack();
            form.put("closeCallBack", cb == null ? null : cb.getActionId());
            if (parameter instanceof ListShowParameter) {
                ListShowParameter lp = (ListShowParameter) parameter;
                form.put("lookUp", lp.isLookUp());
                form.put("multiSelect", lp.isMultiSelect());
                form.put("selectedRows", json(lp.getSelectedRows()));
                form.put("filters", json(lp.getListFilterParameter().getQFilters()));
            }
            shown.add(parameter);
            forms.add(form);
        }

        /**
         * Records the confirm box only; plugin.confirmCallBack runs when a later confirm event
         * answers it, not on a user's click. Button names keyed 6 or 7 are recorded as Yes or No,
         * other keys by their number.
         */
        @Override
        public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
                ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
            JSONObject confirm = new JSONObject(true);
            confirm.put("message", message);
            confirm.put("detail", detail);
            confirm.put("options", json(options));
            confirm.put("confirmType", json(confirmType));
            confirm.put("callBackId", listener == null ? null : listener.getCallBackId());
            if (buttonNames != null) {
                JSONObject buttons = new JSONObject(true);
                buttonNames.forEach((value, name) -> {
                    String button = String.valueOf(value);
                    for (MessageBoxResult r : MessageBoxResult.values()) {
                        button = r.getValue() == value ? r.name() : button;
                    }
                    buttons.put(button, name);
                });
                confirm.put("buttons", buttons);
            }
            confirms.add(confirm);
        }

        /**
         * Messages and notices are only appended to the page record, where the platform shows
         * them.
         */
        private void message(String kind, String message, String detail, Object type, Integer duration) {
            JSONObject m = new JSONObject(true);
            m.put("kind", kind);
            m.put("message", message);
            m.put("detail", detail);
            m.put("type", json(type));
            m.put("duration", duration);
            messages.add(m);
        }

        @Override
        public void showMessage(String message, String detail, MessageTypes type) {
            message("message", message, detail, type, null);
        }

        @Override
        public void showTipNotification(String message) {
            message("tip", message, null, null, null);
        }

        @Override
        public void showTipNotification(String message, int duration) {
            message("tip", message, null, null, duration);
        }

        @Override
        public void showSuccessNotification(String message) {
            message("success", message, null, null, null);
        }

        @Override
        public void showSuccessNotification(String message, int duration) {
            message("success", message, null, null, duration);
        }

        @Override
        public void showOperationResult(OperationResult result) {
            showOperationResult(result, null);
        }

        /**
         * The result is recorded as a JSON copy of its fields and is not shown, unlike on the
         * platform.
         */
        @Override
        public void showOperationResult(OperationResult result, String title) {
            JSONObject r = new JSONObject(true);
            r.put("title", title);
            r.put("result", json(result));
            operationResults.add(r);
        }

        /**
         * Only records "visible" under each key in the control state; nothing in a client changes.
         */
        @Override
        public void setVisible(Boolean visible, String... keys) {
            for (String key : keys) {
                controlState(key).put("visible", visible);
            }
        }

        /**
         * Only stores the data. The parent's closedCallBack runs when a closed event names this
         * page as childPageId, whereas the platform delivers the data to the parent when the child
         * closes.
         */
        @Override
        public void returnDataToParent(Object data) {
            returnData = data;
            returned = true;
        }

        /**
         * Only marks the page closed: it stays in PAGES, later events on it are refused, and no
         * parent callback runs. The platform instead closes the page and calls the parent's
         * CloseCallBack.
         */
        @Override
        public void close() {
            closed = true;
        }
    }

    /** The page's data: one row of the form with its entries. Fields go to the entry they were first set in. */
    static class Model implements IDataModel {

        final DynamicObject data;
        final Set<String> head = new LinkedHashSet<>();
        final Map<String, Set<String>> entries = new LinkedHashMap<>();
        String lastEntry;

        final List<Object> dates;

        Model(DynamicObject data, List<Object> dates) {
            this.data = data;
            this.dates = dates == null ? new ArrayList<>() : dates;
        }

        @Override
        public Object getValue(String field) {
            return data.get(field);
        }

        /**
         * Sets the head field with no metadata check and fires no propertyChanged to the plugin,
         * which the platform's model does on a change.
         */
        @Override
        public void setValue(String field, Object value) {
            head.add(field);
            data.set(field, value);
        }

        /**
         * Without metadata the entry is guessed: the entry the field was first set in, else the
         * entry of the latest createNewEntryRow. The platform takes the entry from the form's
         * metadata.
         */
        @Override
        public void setValue(String field, Object value, int row) {
            String entry = entryOf(field);
            entries.get(entry).add(field);
            getEntryRowEntity(entry, row).set(field, value);
        }

        @Override
        public int createNewEntryRow(String entry) {
            entries.computeIfAbsent(entry, k -> new LinkedHashSet<>());
            lastEntry = entry;
            DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
            rows.addNew();
            return rows.size() - 1;
        }

        @Override
        public DynamicObject getEntryRowEntity(String entry, int row) {
            return data.getDynamicObjectCollection(entry).get(row);
        }

        private String entryOf(String field) {
            for (Map.Entry<String, Set<String>> e : entries.entrySet()) {
                if (e.getValue().contains(field)) {
                    return e.getKey();
                }
            }
            if (lastEntry == null) {
                throw new IllegalArgumentException("no entry row for field " + field);
            }
            return lastEntry;
        }

        /** A value typed by the client takes the type of the value the field holds (dates, numbers, flags). */
        void setFromClient(String field, Object value, Integer row) {
            // The target type comes from the value the field already holds or from the layout's
            // dates list, not from field metadata as on the platform. So a field that holds
            // nothing and is not in dates keeps a client value "12" as a string.
            Object current = row == null ? getValue(field) : getEntryRowEntity(entryOf(field), row).get(field);
            if (value != null && (current instanceof Date || current instanceof Number || current instanceof Boolean)) {
                value = TypeUtils.cast(value, current.getClass(), ParserConfig.getGlobalInstance());
            } else if (value != null && current == null && dates.contains(field)) {
                value = TypeUtils.castToDate(value);
            }
            if (row == null) {
                setValue(field, value);
            } else {
                setValue(field, value, row);
            }
        }

        JSONObject record() {
            JSONObject fields = new JSONObject(true);
            head.forEach(f -> fields.put(f, json(data.get(f))));
            JSONObject rows = new JSONObject(true);
            entries.forEach((entry, names) -> {
                JSONArray list = new JSONArray();
                for (DynamicObject row : data.getDynamicObjectCollection(entry)) {
                    JSONObject values = new JSONObject(true);
                    names.forEach(f -> values.put(f, json(row.get(f))));
                    list.add(values);
                }
                rows.put(entry, list);
            });
            JSONObject r = new JSONObject(true);
            r.put("fields", fields);
            r.put("entries", rows);
            return r;
        }
    }
}
