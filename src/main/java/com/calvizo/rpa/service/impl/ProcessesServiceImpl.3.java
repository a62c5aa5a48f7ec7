package com.calvizo.rpa.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.calvizo.config.ProcessParameterConfig;
import com.calvizo.rpa.mapper.ProcessesMapper;
import com.calvizo.rpa.model.Processes;
import com.calvizo.rpa.service.ProcessesService;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class ProcessesServiceImpl extends ServiceImpl<ProcessesMapper, Processes> implements ProcessesService {

    public Object getProcessNodeAttribute(ZipFile zf, String proName, Integer nodeId) throws IOException {
        //读取流程节点的属性信息
        JSONObject json = readInputStream(zf.getInputStream(zf.getEntry("view/" + proName + ".ren")));
        JSONArray propertysVal = new JSONArray();
        if (nodeId == null) {
            return json;
        }
        json = json.getJSONArray("NodeList").getJSONObject(nodeId);
        String nodeType = json.getString("NodeSubType");
        json = json.getJSONObject("NodePro");
        JSONArray propertys = ProcessParameterConfig.getPrimaryKeyProperList(nodeType);
        if (nodeType.indexOf("EnumWidget_Var") > -1) {
            JSONObject ep = json.getJSONObject("EP_Gen");
            if (nodeType.equals("EnumWidget_VarGGet")) {
                String varType = ProcessParameterConfig.base64decode(ep.getString("vartype"));//全局变量类型
                String inputpar = ProcessParameterConfig.base64decode(ep.getString("inputpar"));//参数类型
                propertys = ProcessParameterConfig.getVarAndProcProperList(2, varType, inputpar);//全局变量除权限选项以外设置项
                JSONArray returnArray = new JSONArray();
                Set<String> set = new HashSet<String>();
                for (int j = 0; j < propertys.size(); j++) {
                    String key = propertys.getString(j);
                    set.add(key);
                    JSONObject newSeq = new JSONObject();
                    String keyDecode = ProcessParameterConfig.base64decode(ep.getString(key));
                    String val = ProcessParameterConfig.getSelectTypeName(key.equals("varpasstype") ? key : keyDecode);//获取选项类型名
                    key = ProcessParameterConfig.getMessage(key);
                    if (key != null) {
                        newSeq.put(key, val);
                        returnArray.add(newSeq);
                    }
                }
                //hashSet中不存在的变量作为权限设置或其他添加，不处理
                set.add("vartag");
                set.add("varRefType");//引用类型
                if (varType.equals("EIT_ProVar_Robot")) {
                    set.add("varimport");//数据库导入设置权限
                }
                //ipkg 中key集合
                Set<String> ipkgSet = ep.keySet();
                Set<String> poor = new HashSet<String>();
                poor.addAll(ipkgSet);
                poor.removeAll(set);
                for (String key : poor) {
                    JSONObject newSeq = new JSONObject();
                    String keyDecode = ProcessParameterConfig.base64decode(ep.getString(key));
                    String val = ProcessParameterConfig.getSelectTypeName(key.equals("varpasstype") ? key : keyDecode);//获取选项类型名
                    key = ProcessParameterConfig.getMessage(key);
                    if (key != null) {
                        newSeq.put(key, val);
                        returnArray.add(newSeq);
                    }
                }
                JSONObject result = new JSONObject();
                result.put(ProcessParameterConfig.getMessage("gb"), returnArray);
                JSONArray resultArry = new JSONArray();
                resultArry.add(result);
                return resultArry;
            }

            String varType = "";
            //子流程读取参数为特殊，需单独处理
            if (nodeType.equals("EnumWidget_VarBPGet")) {
                propertys = ProcessParameterConfig.getVarAndProcProperList(1, "procpm", null);
            } else {
                varType = ProcessParameterConfig.base64decode(ep.getString("vartype"));//流程变量类型
                String inputpar = ProcessParameterConfig.base64decode(ep.getString("inputpar"));//参数类型
                propertys = ProcessParameterConfig.getVarAndProcProperList(2, varType, inputpar);//非子流程各参数属性
            }
            JSONArray returnArray = new JSONArray();
            Set<String> set = new HashSet<String>();
            for (int j = 0; j < propertys.size(); j++) {
                String key = propertys.getString(j);
                set.add(key);
                JSONObject newSeq = new JSONObject();
                String keyDecode = ProcessParameterConfig.base64decode(ep.getString(key));
                String val = ProcessParameterConfig.getSelectTypeName(key.equals("varpasstype") ? key : keyDecode);//获取选项类型名
                key = ProcessParameterConfig.getMessage(key);
                if (key != null) {
                    newSeq.put(key, val);
                    returnArray.add(newSeq);
                }
            }
            //hashSet中不存在的变量作为权限设置或其他添加，不处理
            set.add("vartag");
            set.add("varRefType");//引用类型
            if (varType.equals("EIT_ProVar_Robot")) {
                set.add("varimport");//数据库导入设置权限
            }
            //ipkg 中key集合
            Set<String> ipkgSet = ep.keySet();
            Set<String> poor = new HashSet<String>();
            poor.addAll(ipkgSet);
            poor.removeAll(set);
            for (String key : poor) {
                JSONObject newSeq = new JSONObject();
                String keyDecode = ProcessParameterConfig.base64decode(ep.getString(key));
                String val = ProcessParameterConfig.getSelectTypeName(key.equals("varpasstype") ? key : keyDecode);//获取选项类型名
                key = ProcessParameterConfig.getMessage(key);
                if (key != null) {
                    newSeq.put(key, val);
                    returnArray.add(newSeq);
                }
            }
            JSONObject result = new JSONObject();
            result.put(ProcessParameterConfig.getMessage("gb"), returnArray);
            JSONArray resultArry = new JSONArray();
            resultArry.add(result);
            return resultArry;
        } else {
            //输出列表引用节点名
            if (json.getJSONObject("EP_INPUT") != null) {
                //判断节点名字是否添加到输出列表,解析 EP_INPUT节点下的EP_IFNELSE数组
                if (json.getJSONObject("EP_INPUT").getJSONArray("EP_IFNELSE") != null) {
                    JSONArray array = json.getJSONObject("EP_INPUT").getJSONArray("EP_IFNELSE");
                    json.getJSONObject("EP_INPUT").remove("EP_IFNELSE");
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject par = array.getJSONObject(i);
                        for (Map.Entry<String, Object> entryChildren : par.entrySet()) {
                            String keyCh = entryChildren.getKey();
                            json.getJSONObject("EP_INPUT").put(keyCh, par.getString(keyCh));
                        }
                    }
                }
                //计算输出项
                if (json.getJSONObject("EP_INPUT").getJSONArray("EP_NOUTPUTINFO") != null) {
                    JSONArray array = json.getJSONObject("EP_INPUT").getJSONArray("EP_NOUTPUTINFO");
                    json.getJSONObject("EP_INPUT").remove("EP_NOUTPUTINFO");
                    int j = 0;
                    for (int i = 0; i < array.size(); i++) {
                        JSONObject par = array.getJSONObject(i);
                        for (Map.Entry<String, Object> entryChildren : par.entrySet()) {
                            String keyCh = entryChildren.getKey();
                            json.getJSONObject("EP_INPUT").put("output" + j++, par.getString(keyCh));
                        }
                    }
                }
            }
            //替换调用流程的流程变量节点名字
            if (json.getJSONObject("EP_FUN_PARAM") != null && json.getJSONObject("EP_FUN_PARAM").getJSONArray("EP_FLOW") != null) {
                JSONArray array = json.getJSONObject("EP_FUN_PARAM").getJSONArray("EP_FLOW");
                json.getJSONObject("EP_FUN_PARAM").remove("EP_FLOW");
                for (int i = 0; i < array.size(); i++) {
                    JSONObject par = array.getJSONObject(i);
                    for (Map.Entry<String, Object> entryChildren : par.entrySet()) {
                        String keyCh = entryChildren.getKey();
                        json.getJSONObject("EP_FUN_PARAM").put(getVarName(zf, keyCh), par.getString(keyCh));
                    }
                }
            }
        }

        for (int i = 0; i < propertys.size(); i++) {
            JSONObject property = propertys.getJSONObject(i);
            for (Map.Entry<String, Object> entry : property.entrySet()) {
                //页签
                JSONObject propertyType = new JSONObject();
                JSONArray propertysChildVal = new JSONArray();
                JSONArray propertysChild = JSONArray.parseArray(entry.getValue().toString());

                Set<String> set = new HashSet<String>();
                //子页签
                for (int j = 0; j < propertysChild.size(); j++) {
                    JSONObject propertyChild = propertysChild.getJSONObject(j);
                    for (Map.Entry<String, Object> entryChild : propertyChild.entrySet()) {
                        if (!entryChild.getKey().equals("Item_Index")) {
                            JSONObject propertyVal = new JSONObject();
                            String key = entryChild.getKey();
                            set.add(key);
                            String val = json.getJSONObject(entry.getKey()).getString(key);
                            if (null == val) {
                                continue;
                            }
                            propertyVal.put(ProcessParameterConfig.getMessage((String) entryChild.getValue()),
                                    ProcessParameterConfig.getMessageValue(nodeType, entry.getKey(), val));
                            propertysChildVal.add(propertyVal);
                        }
                    }
                }
                //不在set集合中的节点，为字段盒子,作为其他字段追加在属性列表中
                Set<String> ipkgSet = json.getJSONObject(entry.getKey()).keySet();
                Set<String> poor = new HashSet<String>();
                poor.addAll(ipkgSet);
                poor.removeAll(set);
                for (String key : poor) {
                    JSONObject propertyVal = new JSONObject();
                    String val = json.getJSONObject(entry.getKey()).getString(key);
                    if (val == null) {
                        continue;
                    }
                    propertyVal.put(ProcessParameterConfig.getMessage(key),
                            ProcessParameterConfig.getMessageValue(nodeType, entry.getKey(), val));
                    propertysChildVal.add(propertyVal);
                }
                propertyType.put(ProcessParameterConfig.getMessage(entry.getKey()), propertysChildVal);
                propertysVal.add(propertyType);
            }
        }

        return propertysVal;
    }

    public JSONArray getProcessAttribute(ZipFile zf, String proName) throws IOException {
        ZipEntry zn = zf.getEntry("Project.pro");
        //读取流程属性信息
        JSONObject json = readInputStream(zf.getInputStream(zn));
        //参数为空 返回项目属性信息
        if (StringUtils.isBlank(proName)) {
            JSONArray array = new JSONArray();
            JSONObject proInfo = json.getJSONObject("ProInfo");
            for (Map.Entry<String, Object> entry : proInfo.entrySet()) {
                JSONObject newProInfo = new JSONObject();
                String val = ProcessParameterConfig.conversionJsonStr(entry.getValue().toString());
                String key = entry.getKey();
                key = ProcessParameterConfig.getMessage(key);
                if (key != null) {
                    newProInfo.put(key, val);
                    array.add(newProInfo);
                }
            }
            JSONObject result = new JSONObject();
            result.put(ProcessParameterConfig.getMessage("gb"), array);
            JSONArray resultArry = new JSONArray();
            resultArry.add(result);
            return resultArry;
        }
        JSONArray array = json.getJSONArray("SequenceList");
        JSONArray returnArray = new JSONArray();
        for (int i = 0; i < array.size(); i++) {
            JSONObject seq = array.getJSONObject(i);
            if (proName.equals(seq.getString("seq"))) {
                JSONArray propertys = ProcessParameterConfig.getVarAndProcProperList(0, "process", null);
                for (int j = 0; j < propertys.size(); j++) {
                    String key = propertys.getString(j);
                    JSONObject newSeq = new JSONObject();
                    String val = ProcessParameterConfig.conversionJsonStr(seq.getString(key));
                    key = ProcessParameterConfig.getMessage(key);
                    if (key != null) {
                        newSeq.put(key, val);
                        returnArray.add(newSeq);
                    }
                }
                JSONObject result = new JSONObject();
                result.put(ProcessParameterConfig.getMessage("gb"), returnArray);
                JSONArray resultArry = new JSONArray();
                resultArry.add(result);
                return resultArry;
            }
        }
        return null;
    }

    public JSONArray getVariablesAttribute(ZipFile zf, String proName, Integer nodeId) throws IOException {
        ZipEntry zn = zf.getEntry("Project.pro");
        JSONObject json = readInputStream(zf.getInputStream(zn));
        //判断是否查看全局变量节点
        if (proName.indexOf("all") > -1) {
            if (json.getJSONArray("GlobalVar") == null) return new JSONArray();
            JSONObject gVar = json.getJSONArray("GlobalVar").getJSONObject(nodeId);
            String varType;
            varType = gVar.getString("vartype");//全局变量类型
            JSONArray propertys = ProcessParameterConfig.getVarAndProcProperList(2, varType, (String) gVar.get("inputpar"));//全局变量除权限选项以外设置项
            JSONArray returnArray = new JSONArray();
            Set<String> set = new HashSet<String>();
            for (int j = 0; j < propertys.size(); j++) {
                String key = propertys.getString(j);
                set.add(key);
                //过滤节点名称
                if (key.equals("NodeMName")) {
                    continue;
                }
                JSONObject newSeq = new JSONObject();
                String val = ProcessParameterConfig.getSelectTypeName(key.equals("varpasstype") ? key : gVar.getString(key));//获取选项类型名
                key = ProcessParameterConfig.getMessage(key);
                if (key != null) {
                    newSeq.put(key, val);
                    returnArray.add(newSeq);
                }
            }
            //hashSet中不存在的变量作为权限设置或其他添加，不处理
            set.add("vartag");
            if (varType.equals("EIT_ProVar_Robot")) {
                set.add("varimport");//数据库导入设置权限
            }
            //ipkg 中key集合
            Set<String> ipkgSet = gVar.keySet();
            Set<String> poor = new HashSet<String>();
            poor.addAll(ipkgSet);
            poor.removeAll(set);
            for (String key : poor) {
                JSONObject newSeq = new JSONObject();
                String val = ProcessParameterConfig.getSelectTypeName(key.equals("varpasstype") ? key : gVar.getString(key));//获取选项类型名
                key = ProcessParameterConfig.getMessage(key);
                if (key != null) {
                    newSeq.put(key, val);
                    returnArray.add(newSeq);
                }
            }
            JSONObject result = new JSONObject();
            result.put(ProcessParameterConfig.getMessage("gb"), returnArray);
            JSONArray resultArry = new JSONArray();
            resultArry.add(result);
            return resultArry;
        }
        JSONArray array = json.getJSONArray("SequenceList");
        for (int i = 0; i < array.size(); i++) {
            JSONObject seq = array.getJSONObject(i);
            //proName 格式: 流程名_参数类型
            String[] proNameAndvarName = proName.split("_");
            if (proNameAndvarName[0].equals(seq.getString("seq"))) {
                String varType;
                if (seq.getJSONArray(proNameAndvarName[1]) == null) return null;
                JSONObject sp = seq.getJSONArray(proNameAndvarName[1]).getJSONObject(nodeId);
                JSONArray propertys = null;

                if (!proNameAndvarName[1].equals("spr")) {
                    varType = sp.getString("vartype");//流程变量类型
                    String inputpar = (String) sp.get("inputpar");//参数类型
                    propertys = ProcessParameterConfig.getVarAndProcProperList(2, varType, inputpar);//非子流程各参数属性
                } else {//子流程读取参数为特殊，需单独处理
                    varType = "";
                    propertys = ProcessParameterConfig.getVarAndProcProperList(1, "procpm", null);

                }
                Set<String> set = new HashSet<String>();
                JSONArray returnArray = new JSONArray();
                for (int j = 0; j < propertys.size(); j++) {
                    String key = propertys.getString(j);
                    set.add(key);
                    //过滤节点名称
                    if (key.equals("NodeMName")) {
                        continue;
                    }
                    JSONObject newSeq = new JSONObject();
                    String val = ProcessParameterConfig.getSelectTypeName(key.equals("varpasstype") ? key : sp.getString(key));//获取选项类型名
                    key = ProcessParameterConfig.getMessage(key);
                    if (key != null) {
                        newSeq.put(key, val);
                        returnArray.add(newSeq);
                    }
                }
                //hashSet中不存在的变量作为权限设置或其他添加，不处理
                set.add("vartag");
                if (varType.equals("EIT_ProVar_Robot")) {
                    set.add("varimport");//数据库导入设置权限
                }
                //ipkg 中key集合
                Set<String> ipkgSet = sp.keySet();
                Set<String> poor = new HashSet<String>();
                poor.addAll(ipkgSet);
                poor.removeAll(set);
                for (String key : poor) {
                    JSONObject newSeq = new JSONObject();
                    String val = ProcessParameterConfig.getSelectTypeName(key.equals("varpasstype") ? key : sp.getString(key));//获取选项类型名
                    key = ProcessParameterConfig.getMessage(key);
                    if (key != null) {
                        newSeq.put(key, val);
                        returnArray.add(newSeq);
                    }
                }
                JSONObject result = new JSONObject();
                result.put(ProcessParameterConfig.getMessage("gb"), returnArray);
                JSONArray resultArry = new JSONArray();
                resultArry.add(result);
                return resultArry;
            }
        }
        return null;

    }

}
