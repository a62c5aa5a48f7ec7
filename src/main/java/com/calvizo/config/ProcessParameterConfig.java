/*
 * Serves localized labels and property definitions for process-diagram nodes from JSON and ini
 * resources loaded once into static fields when the class is loaded. getPrimaryKeyProperList and
 * getVarAndProcProperList return property lists. getMessage translates a key for Chinese locales.
 * getMessageValue chains these steps: it decodes a {"val":"<Base64>"} value, maps it to an item
 * name, translates the name, and re-encodes the result in the same wrapper. getSelectTypeName,
 * base64decode and conversionJsonStr produce and read that wrapper. Calls run on the shared cached
 * data, so returned arrays are copied only where stated.
 */
package com.calvizo.config;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calvizo.common.util.SpringUtils;
import com.unboundid.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.ParseException;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;
import org.springframework.util.FileCopyUtils;
import org.springframework.util.ResourceUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.LocaleResolver;

@Component
public class ProcessParameterConfig {

    /**
     * Cached resource contents shared by every caller. They are assigned only in init, which the
     * static block runs once.
     */
    private static JSONArray genJosn;
    private static JSONArray otherJson;
    private static JSONObject selectType;
    private static Properties proPmZh;
    private static Properties proPmEn;
    protected final static Log log = LogFactory.get(ProcessParameterConfig.class);

    static {
        // Load errors are only logged, so a field whose file failed to load keeps its previous
        // value or null.
        init();
    }

    /**
     * Returns the array under nodeSubType from the first genJosn entry that has it, or an empty
     * array. Element 0 is a header whose HasGenItem decides whether the general EP_Gen in
     * genJosn[0] is merged in. Example: with genJosn[0] = {EP_Gen:[a,b]} and node
     * [{HasGenItem:"1"},{EP_Gen:[c]}], ep becomes [a,b,c] and is put into element 1, and the
     * header is removed, giving [{EP_Gen:[a,b,c]}].
     */
    public static JSONArray getPrimaryKeyProperList(String nodeSubType) {
        JSONArray nodeProperty = null;
        for (int i = 0; i < genJosn.size(); i++) {
            nodeProperty = genJosn.getJSONObject(i).getJSONArray(nodeSubType);
            if (nodeProperty != null) {
                break;
            }
        }
        if (nodeProperty == null) {
            return new JSONArray();
        }

        // Round-trips the array through a JSON string so the edits below work on a deep copy, not
        // on the cached data.
        JSONArray nodePropertyCopy = JSONArray.parseArray(nodeProperty.toJSONString());
        if (nodePropertyCopy.getJSONObject(0).getString("HasGenItem").equals("1")) {
            JSONArray ep = JSONArray.parseArray(genJosn.getJSONObject(0).getJSONArray("EP_Gen").toJSONString());
            JSONArray nodeep = null;
            if (nodeProperty.size() > 1) {
                nodeep = nodePropertyCopy.getJSONObject(1).getJSONArray("EP_Gen");
                if (nodeep != null) {
                    ep.addAll(nodeep);
                    nodePropertyCopy.getJSONObject(1).put("EP_Gen", ep);
                    nodePropertyCopy.remove(0);
                } else {
                    JSONObject gep = genJosn.getJSONObject(0);
                    // Places the cached genJosn[0] object itself, so callers must not modify this
                    // element of the result.
                    nodePropertyCopy.set(0, gep);
                }
            } else {
                JSONObject gep = genJosn.getJSONObject(0);
                nodePropertyCopy.set(0, gep);
            }
        } else {
            // With no general items, only the header is dropped and the node's own entries are
            // returned.
            nodePropertyCopy.remove(0);
        }
        return nodePropertyCopy;
    }

    /**
     * A null inputpar returns the array stored under varType directly. Otherwise varType must name
     * an object, and inputpar selects an array inside it.
     */
    public static JSONArray getVarAndProcProperList(int index, String varType, String inputpar) {
        if (inputpar == null) {
            return otherJson.getJSONObject(index).getJSONArray(varType);
        } else {
            return otherJson.getJSONObject(index).getJSONObject(varType).getJSONArray(inputpar);
        }
    }

    //Get International Text
    public static String getMessage(String key) {
        String oldKey = key;   //Keeps the original key as fallback
        ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder
                .getRequestAttributes();
        HttpServletRequest request = null;
        if (requestAttributes != null) {
            request = ((ServletRequestAttributes) requestAttributes).getRequest();
        }
        LocaleResolver localeResolver = (LocaleResolver) SpringUtils.getBean("localeResolver", LocaleResolver.class);
        Locale locale = localeResolver.resolveLocale(request);
        String country = locale.getCountry();
        if (country.equals("CN")) {
            key = proPmZh.getProperty(key);
        }
        if (key != null && key.endsWith("\"")) {
            key = key.substring(1, key.length() - 1);
        }
        return key == null ? oldKey : key;
    }

    /**
     * Expects val as {"val":"<Base64>"}. An undecodable val becomes the empty key, and any
     * exception on the way returns null.
     */
    public static String getMessageValue(String attrListKey, String attrKey, String val) {
        try {
            String key = base64decode(val);
            key = key == null ? "" : key;
            JSONArray nodeProperty = null;
            for (int i = 0; i < genJosn.size(); i++) {
                nodeProperty = genJosn.getJSONObject(i).getJSONArray(attrListKey);
                if (nodeProperty != null) {
                    break;
                }
            }
            // Searches from index 1 because index 0 is the header. If no entry holds attrKey, the
            // list found above is scanned directly.
            for (int i = 1; i < nodeProperty.size(); i++) {
                if (nodeProperty.getJSONObject(i).getJSONArray(attrKey) != null) {
                    nodeProperty = nodeProperty.getJSONObject(i).getJSONArray(attrKey);
                    break;
                }
            }
            Loop1:
            for (int i = 0; i < nodeProperty.size(); i++) {
                JSONObject obj = nodeProperty.getJSONObject(i);
                JSONArray items = obj.getJSONArray("Items");
                if (items != null) {
                    for (int j = 0; j < items.size(); j++) {
                        JSONObject item = items.getJSONObject(j);
                        Object value = item.get("Value") == null ? item.get("Item_EnumID") : item.get("Value");
                        // Matches when the stored Value, or Item_EnumID if Value is absent, equals
                        // the decoded string. A stored number never equals the String key.
                        if (key.equals(value)) {
                            key = item.getString("Name") == null ? item.getString("Item_Name") : item.getString("Name");
                            break Loop1;
                        }
                    }
                }
            }
            key = key == null ? "" : key;
            String msg = getMessage(key);
            // No translation was found. A numeric EP_INPUT under a list key containing
            // EventMouseTrigger at index 2 or later is resolved through selectType. Anything else
            // returns the caller's original val unchanged.
            if (key.equals(msg)) {
                if (isNumeric(key) && attrKey.equals("EP_INPUT") && attrListKey.indexOf("EventMouseTrigger") > 1) {
                    return getSelectTypeName(key);
                } else {
                    return val;
                }
            }
            return conversionJsonStr(msg);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isNumeric(String str) {
        // [0-9]* also matches the empty string, so isNumeric("") is true. The pattern is compiled
        // on every call.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if (!isNum.matches()) {
            return false;
        }
        return true;
    }


    /**
     * Maps the key through selectType, falling back to the key itself. The result is wrapped in
     * the {"val":"<Base64>"} form that base64decode reads; Base64 text never needs JSON escaping.
     */
    public static String getSelectTypeName(String key) {
        String value = selectType.getString(key);
        value = value == null ? key : value;
        String jsonStr = "{\"val\":\"" + Base64.encode(value) + "\"}";
        return jsonStr;
    }

    /**
     * Returns null for input that is not a JSON object, lacks val, or fails to decode.
     */
    public static String base64decode(String value) {
        try {
            JSONObject val = JSONObject.parseObject(value);
            return Base64.decodeToString(val.getString("val"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Produces the {"val":"<Base64>"} wrapper that base64decode reads back.
     */
    public static String conversionJsonStr(String val) {
        String jsonStr = "{\"val\":\"" + Base64.encode(val) + "\"}";
        return jsonStr;
    }

    /**
     * Rewrites the EP_Gen entries of the given object in place and returns the same object. put
     * only replaces existing keys, so iterating keySet is not disturbed. An entry whose decoding
     * throws ParseException is left as it was.
     */
    public static JSONObject selectTypeNameInProc(JSONObject json) {
        JSONObject epGen = json.getJSONObject("EP_Gen");
        for (String key : epGen.keySet()) {
            JSONObject value = epGen.getJSONObject(key);
            try {
                epGen.put(key, getSelectTypeName(new String(Base64.decode(value.getString("val")))));
            } catch (ParseException e) {
            }
        }
        return json;
    }

    public static void init() {
        try {
            // readAJson2 returns an empty string on a read error, so a missing file reaches the
            // parser instead of throwing here.
            genJosn = JSONArray.parseArray(readAJson2("i18n/Property.json"));
            selectType = JSONObject.parseObject(readAJson2("i18n/selectType.json"));
            otherJson = JSONArray.parseArray(readAJson2("i18n/otherProperty.json"));
        } catch (Exception ex) {
            log.error(ex, "流程图国际化文件初始化错误");
        }
        try {
            // No charset is given, so the ini files are decoded with the platform default charset.
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new ClassPathResource("i18n/language_cn.ini").getInputStream()))
            ) {
                proPmZh = new Properties();
                proPmZh.load(bufferedReader);
            }
        } catch (IOException ex) {
            log.error(ex, "流程图国际化文件初始化错误");
        }

        try {
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new ClassPathResource("i18n/process_parameter_en.ini").getInputStream()))
            ) {
                proPmEn = new Properties();
                proPmEn.load(bufferedReader);
            }
        } catch (IOException ex) {
            log.warn(ex, "流程图国际化文件初始化错误");
        }
    }

    /**
     * Resolves filePath through ResourceUtils.getFile and decodes the content as UTF-8 one
     * character at a time. On an IOException it logs the message and returns an empty string.
     */
    static String readAJson(String filePath) {
        String jsonStr = "";
        FileReader fileReader = null;
        Reader reader = null;
        try {
            File jsonFile = ResourceUtils.getFile(filePath);
            fileReader = new FileReader(jsonFile);

            reader = new InputStreamReader(new FileInputStream(jsonFile), "utf-8");
            int ch = 0;
            StringBuilder sb = new StringBuilder();
            while ((ch = reader.read()) != -1) {
                sb.append((char) ch);
            }
            fileReader.close();
            reader.close();
            jsonStr = sb.toString();
            return jsonStr;
        } catch (IOException ex) {
            log.error(ex.getMessage());
            return "";
        } finally {
            IOUtils.closeQuietly(fileReader, reader);
        }
    }

    /**
     * Reads a classpath resource whole, decoded with the platform default charset. Any failure is
     * logged and yields an empty string.
     */
    static String readAJson2(String filePath) {
        try {
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new ClassPathResource(filePath).getInputStream()))
            ) {
                return FileCopyUtils.copyToString(bufferedReader);
            }
        } catch (Exception e) {
            log.error(e.getMessage());
            return "";
        }
    }
}
