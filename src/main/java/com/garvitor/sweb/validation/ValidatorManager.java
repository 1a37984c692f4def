/*
 * Loads validation rules from a configuration directory and answers validation requests by action
 * and method name. loadConf reads validator.conf for the label and message bundle names and the
 * ruler classes, then reads every .val file, whose name without its extension becomes the action
 * name. Each key ending in ".ruler" yields a FieldValidator, added to a MethodValidator stored
 * under "action.method", with rulers built from the ruler-name-to-class map and set up from a
 * brace-delimited config string. validate and getFieldValidator only look up that map, and reload
 * rebuilds it through loadConf, so setConfDir must be called before either load.
 */
package com.garvitor.sweb.validation;

import com.garvitor.sweb.util.PropUtil;
import com.garvitor.sweb.util.ReloadListener;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ValidatorManager implements ReloadListener{
	
	/**
	 * Directory holding validator.conf and the .val files; loadActionValidatorInfo also prefixes
	 * it to each file name.
	 */
	private String confDir;
	//label资源文件名
	private String labelBundle;
	//消息资源文件名
	private String msgBundle;
	
	//易于查找保存MethodValidator, 根据action名 + 方法名来索引
	private Map<String, MethodValidator> valMap;
	//存放ValidationRuler的 ruler-name---ruler实现类
	private Map<String, Class> ruleClassMap;
	
	/**
	 * A key such as "ruler.class.zip" registers its value's class under the ruler name "zip".
	 */
	private static final String RULER_CLASS_PREFIX = "ruler.class.";
	
	private static final Log logger = LogFactory.getLog(ValidatorManager.class);
	
	public void setConfDir(String confDir) {
		this.confDir = confDir;
	}
	
	private void loadProperties(String filename){
		Properties prop = PropUtil.loadProperties(filename);
		this.labelBundle = prop.getProperty("label.bundle");
		this.msgBundle = prop.getProperty("msg.bundle");
		loadRulerClass(prop);
	}
	
	/**
	 * Starts from a fresh map of seven built-in names; configured entries go in afterwards, so put
	 * lets them replace a built-in name, and a class that fails to load is logged and skipped.
	 */
	private void loadRulerClass(Properties prop){
		this.ruleClassMap = new HashMap<>();
		ruleClassMap.put("require", RequireRuler.class);
		ruleClassMap.put("length", LengthRuler.class);
		ruleClassMap.put("int", IntRuler.class);
		ruleClassMap.put("date", DateRuler.class);
		ruleClassMap.put("email", EMailRuler.class);
		ruleClassMap.put("regexp", RegExpRuler.class);
		ruleClassMap.put("confirm", ConfirmRuler.class);
		Enumeration keyEnum = prop.keys();
		while (keyEnum.hasMoreElements()){
			String key = (String)keyEnum.nextElement();
			if (!key.startsWith(RULER_CLASS_PREFIX))
				continue;
			String className = prop.getProperty(key);
			if (className == null){
				logger.error("no config for rule class :" + key);
				continue;
			}
			String classKey = key.substring(RULER_CLASS_PREFIX.length());
			// A key equal to the bare prefix leaves an empty ruler name, which is rejected here.
			if (classKey == null || classKey.length() == 0){
				logger.error("ruler class key error:" + key);
				continue;
			}
			try{
				Class rulerClass = Class.forName(className);
				ruleClassMap.put(classKey, rulerClass);
				logger.debug("load ruler class for " + classKey + " class="+className);
			}catch(Exception e){
				logger.error("create rule class error:", e);
			}
		}
	}
	
	public synchronized void loadConf(){
		// valMap is replaced before the directory checks, so when the directory is missing or
		// holds no .val files, every later lookup finds nothing and validate returns null.
		this.valMap = new HashMap<String, MethodValidator>();
		File dir = new File(confDir);
		if (!dir.exists()){
			logger.error("validator conf dir doesn't exist:" + confDir);
			return;
		}
		if (!dir.isDirectory()){
			logger.error("validator conf dir isn't directory:" + confDir);
			return;
		}
		// Must run before the .val files are read, because field labels, messages and ruler
		// lookups use the bundles and class map it sets.
		this.loadProperties(dir + "/validator.conf");
		//读取所有的.val文件
		String[] files = dir.list(new FilenameFilter(){
			public boolean accept(File dir, String name) {
				if (name.endsWith(".val"))
					return true;
				else
					return false;
			}
		});
		if (files == null || files.length == 0){
			logger.warn("no val file in directory:" + confDir);
			return;
		}
		for (int i = 0; i < files.length; i++){
			loadActionValidatorInfo(files[i]);
		}
	}
	
	private String getActionName(String filename){
		// Only the last extension is cut: "user.val" gives "user", "a.b.val" gives "a.b".
		int pos = filename.lastIndexOf('.');
		if (pos < 0)
			return filename;
		return filename.substring(0,pos);
	}
	
	private void loadActionValidatorInfo(String filename){
		String actionName = this.getActionName(filename);
		filename = confDir + "/" + filename;
		Properties prop = PropUtil.loadChineseProperties(filename);
		if (prop == null){
			logger.error("load validator config error:" + filename);
			return;
		}else{
			if (logger.isDebugEnabled())
				logger.debug("load validator config succ:" + filename);
		}
		Enumeration keyEnum = prop.keys();
		//枚举属性文件中key,只处理.ruler结尾的key
		while (keyEnum.hasMoreElements()){
			String key = (String)keyEnum.nextElement();
			if (key.endsWith(".ruler"))
				loadOneField(actionName, key, prop);
		}
	}
	
	private void loadOneField(String actionName, String key, Properties prop){
		// Only the first two dot segments count: "save.address.ruler" gives method "save" and
		// field "address", and "save.user.name.ruler" gives field "user".
		String[] s = key.split("\\.");
		String method = s[0];
		String field = s[1];
    	// The first field of a method creates and registers its MethodValidator; later fields of
    	// that method reuse it, while each key gets a new FieldValidator.
    	MethodValidator methodVal = getMethodValidator(actionName, method);
    	//如果该action,method没有创建过MethodValidator对象,那么先创建
    	if (methodVal == null)
    		methodVal = createMethodValidator(actionName, method, prop);
    	FieldValidator fieldVal = createFieldValidator(method, field, prop);
    	//将FieldValidator加入MethodValidator
    	methodVal.addFieldValidator(fieldVal);
    	//每个key 可以有多个ruler名称,多个ruler通过","分隔,如
    	//save.address.ruler = require,length
    	addRulers(fieldVal, actionName, key, prop);
	}
	
	private void addRulers(FieldValidator fieldVal, String actionName, String key, Properties prop){
		String rulerValue = prop.getProperty(key);
		if (rulerValue == null){
			logger.warn("no value for action:" + actionName + " " + key);
			return;
		}
		// Names are used untrimmed, so "require, length" looks up " length"; a name with no class
		// yields null from createRuler and is dropped.
		String[] rulerNames = rulerValue.split(",");
		for (int i = 0; i < rulerNames.length; i++){
			logger.debug("add ruler " + rulerNames[i] + " for " + key);
			//获取每个ruler的配置,格式如下:
			//save.address.ruler.length={max:100,message:'error1',min:10,message:'error2'}
			String rulerConfig = prop.getProperty(key + "." + rulerNames[i]);
			ValidationRuler ruler = createRuler(rulerNames[i], rulerConfig);
			if (ruler != null)
				fieldVal.addRuler(ruler);
		}
	}
	
	private MethodValidator createMethodValidator(String actionName, String methodName, Properties prop) {
		// Both values may be null when the .val file lacks the error keys.
		String forward = prop.getProperty(methodName + ".error.forward");
		String var = prop.getProperty(methodName + ".error.var");
		MethodValidator val = new MethodValidator();
		val.setForward(forward);
		val.setVar(var);
		this.valMap.put(actionName + "." + methodName, val);
		return val;
	}

	private FieldValidator createFieldValidator(String methodName, String fieldName, Properties prop){
		FieldValidator validator = new FieldValidator(methodName, fieldName);
		String label = prop.getProperty(methodName + "." + fieldName + ".label");
		validator.setLabel(label, this.labelBundle);
		logger.debug("create field validator for " + methodName + " " + fieldName);
		return validator;
	}
	
	private ValidationRuler createRuler(String rulerName, String rulerConfig){
		Class rulerClass = this.ruleClassMap.get(rulerName);
		if (rulerClass == null){
			logger.error("can't find class for ruler " + rulerName);
			return null;
		}
		ValidationRuler ruler = null;
		try{
			// Each field gets its own ruler instance, made with the class's no-argument
			// constructor.
			ruler = (ValidationRuler)rulerClass.newInstance();
		}catch(Exception e){
			logger.error("create rule instance error :" + rulerName, e);
			return null;
		}
		//rulerConfig 像这样: {max:100,message:'error1',min:10,message:'error2'}
		HashMap<String, String> propMap = composeConfigMap(rulerConfig);
		ruler.setPropMap(propMap, this.msgBundle);
		return ruler;
	}
	
	private HashMap<String, String> composeConfigMap(String config){
		HashMap<String, String> map = new HashMap<>();
		if (config == null)
			return map;
		//去除首尾的{}
		config = config.trim();
		if (config.startsWith("{") && config.endsWith("}"))
			config = config.substring(1, config.length()-1);
		//以','为分隔,切割,值中的','(如正则表达式{3,4})不切割
		String[] configItem = config.split(",(?=\\s*[\\w.]+\\s*:)");
		if (configItem == null)
			return map;

		for (int i = 0; i < configItem.length; i++){
			//key value之间用':'分隔
			int pos = configItem[i].indexOf(':');
			if (pos < 0)
				continue;
			String name = trimValue(configItem[i].substring(0,pos));
			String value = trimValue(configItem[i].substring(pos+1));
			map.put(name, value);
		}
		return map;
	}
	
	/**
	 * Strips any run of single or double quotes from both ends: "'abc'" gives abc, while "''", a
	 * lone quote or an empty string give "" because pos1 passes pos2.
	 */
	private String trimValue(String s){
		if (s == null)
			return null;
		String value = s.trim();
		int pos1, pos2;
		for (pos1 = 0; pos1 < value.length(); pos1++){
			char c = value.charAt(pos1);
			if (c == '\"' || c == '\'')
				continue;
			break;
		}
		for (pos2 = value.length()-1; pos2 > 0; pos2--){
			char c = value.charAt(pos2);
			if (c == '\"' || c == '\'')
				continue;
			break;
		}
		if (pos1 > pos2)
			return "";
		else
			return value.substring(pos1, pos2+1);
	}
	
	/**
	 * Shares the monitor with loadConf, so lookups wait until a reload has finished rebuilding
	 * valMap.
	 */
	private synchronized MethodValidator getMethodValidator(String actionName, String methodName){
		String key = actionName + "." + methodName;
		return this.valMap.get(key);
	}
	
	/**
	 * Returns null when no rules exist for this action and method, so callers must treat null as
	 * "nothing to validate".
	 */
	public ValidateResult validate(String actionName, String methodName, Map inputMap){
		MethodValidator val = this.getMethodValidator(actionName, methodName);
		if (val == null)
			return null;
		return val.validate(inputMap);
	}
	
	public FieldValidator getFieldValidator(String actionName, String methodName, String fieldName){
		MethodValidator val = this.getMethodValidator(actionName, methodName);
		if (val == null)
			return null;
		return val.getFieldValidator(fieldName);
	}

	/**
	 * The key is only logged; the reload always uses confDir.
	 */
	public void reload(String key){
		logger.info("validation manager reload config from dir:" + key);
		this.loadConf();
	}
}
