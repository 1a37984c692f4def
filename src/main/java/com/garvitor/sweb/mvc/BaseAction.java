/*
 * Base class for request-handling actions. setContext binds the request and response, applies the
 * configured charset and fills paramMap from plain parameters or from a multipart upload,
 * collecting file parts as UploadFile objects. The charset, temp directory and size limits must be
 * set before setContext, since it reads them. After that, fillModel and createModel copy
 * parameters into beans, and helpers read request, session and Spring beans. addValidateMsg
 * collects messages for ValidatorMsgTag.
 */
package com.garvitor.sweb.mvc;

import com.garvitor.sweb.dao.GeneralDAO;
import com.garvitor.sweb.tag.ValidatorMsgTag;
import com.garvitor.sweb.validation.ValidateMsg;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.context.WebApplicationContext;

public class BaseAction {

	protected HttpServletRequest request;

	protected HttpServletResponse response;

	/**
	 * Each value is a String for a single-valued parameter or a String[] when it has several;
	 * setContext replaces the map.
	 */
	protected Map paramMap;

	protected String reqCharset;

	protected String tmpDir = null;

	/**
	 * Values of zero or less leave the upload library's own limit in place; this one applies to
	 * each file and totalFileMaxSize to the whole request.
	 */
	protected long fileMaxSize = -1;// in byte

	protected long totalFileMaxSize = -1;// in byte

	/**
	 * Created on the first file part and null until then; setContext does not clear it.
	 */
	protected List<UploadFile> uploadFileList;

	private WebApplicationContext springContext;

	protected GeneralDAO baseDao;

	private static final String BASE_DAO_BEANID = "baseDao";

	private static final Log baseLogger = LogFactory.getLog(BaseAction.class);

	public void setContext(HttpServletRequest req, HttpServletResponse resp) {
		this.request = req;
		this.response = resp;
		// The encoding is set before any parameter is read, because the Servlet API ignores it
		// once the body has been parsed.
		if ((reqCharset != null) && (reqCharset.length() > 0)) {
			try {
				request.setCharacterEncoding(reqCharset);
			} catch (UnsupportedEncodingException e) {
				baseLogger.error("set action charset error:", e);
			}
		}
		paramMap = new HashMap();
		if (ServletFileUpload.isMultipartContent(request)) {
			processFileUpload();
		} else {
			fillParamMap(request.getParameterMap());
		}

	}

	private void fillParamMap(Map map) {
		String key;
		String[] value;
		for (Iterator iter = map.keySet().iterator(); iter.hasNext();) {
			key = (String) iter.next();
			value = (String[]) map.get(key);
			// The servlet parameter map always holds String[] values; single-element arrays are
			// unwrapped to a plain String.
			if (value.length == 1) {
				paramMap.put(key, value[0]);
			} else {
				paramMap.put(key, value);
			}
		}
	}

	/**
	 * @return true----成功 false----失败
	 */
	public boolean fillModel(Object model) {
		try {
			Map values = new HashMap();
			for (Iterator iter = paramMap.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				Object key = entry.getKey();
				// Keys with any segment named class are dropped, so BeanUtils never walks into
				// getClass(); user.class.classLoader is skipped but className is kept.
				if (key instanceof String && !isClassProperty((String) key)) {
					values.put(key, entry.getValue());
				}
			}
			BeanUtils.populate(model, values);
			return true;
		} catch (Exception e) {
			baseLogger.error("fill model error:", e);
			return false;
		}
	}

	private static boolean isClassProperty(String name) {
		// Splits on dots, brackets and parentheses: a[0].Class gives a, 0, an empty part and
		// Class, which matches.
		String[] parts = name.split("[.\\[\\]()]");
		for (int i = 0; i < parts.length; i++) {
			if ("class".equalsIgnoreCase(parts[i].trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 根据类名创建模型，并根据请求参数进行填充
	 */
	public Object createModel(String className) {
		try {
			Class modelClass = Class.forName(className);
			return createModel(modelClass);
		} catch (ClassNotFoundException e) {
			baseLogger.error("create model error:", e);
			return null;
		}
	}

	/**
	 * 根据类创建一个模型，并根据请求参数进行填充
	 */
	public Object createModel(Class modelClass) {
		try {
			// Returns the instance whatever fillModel reports; null only when loading or
			// instantiating the class fails.
			Object model = modelClass.newInstance();
			fillModel(model);
			return model;
		} catch (Exception e) {
			baseLogger.error("create model error:", e);
			return null;
		}
	}

	public void storeInRequest(String name, Object value) {
		request.setAttribute(name, value);
	}

	public Object getFromRequest(String name) {
		return request.getAttribute(name);
	}

	public void storeInSession(String name, Object value) {
		// Creates a session if none exists, while getFromSession passes false and returns null
		// rather than creating one.
		HttpSession session = request.getSession();
		if (session != null)
			session.setAttribute(name, value);
	}

	public Object getFromSession(String name) {
		HttpSession session = request.getSession(false);
		if (session != null)
			return session.getAttribute(name);
		return null;
	}

	private void processFileUpload() {
		DiskFileItemFactory factory = new DiskFileItemFactory();
		if (tmpDir != null) {
			factory.setRepository(new File(tmpDir));
		}
		ServletFileUpload upload = new ServletFileUpload(factory);
		if (fileMaxSize > 0)
			upload.setFileSizeMax(fileMaxSize);
		if (totalFileMaxSize > 0)
			upload.setSizeMax(totalFileMaxSize);
		try {
			// All items are parsed before the loop, so a FileUploadException leaves paramMap empty
			// and no files collected.
			List items = upload.parseRequest(request);
			Iterator iter = items.iterator();
			FileItem item;
			while (iter.hasNext()) {
				item = (FileItem) iter.next();
				if (item.isFormField()) {
					processFormField(item);
				} else {
					processUploadedFile(item);
				}
			}
		} catch (FileUploadException e) {
			baseLogger.error("process upload error", e);
		}
	}

	private void processFormField(FileItem item) {
		String name = item.getFieldName();
		try {
			String encoding = request.getCharacterEncoding();
			// Decodes with the request encoding set from reqCharset in setContext. A repeated
			// field grows: a, then [a,b], then [a,b,c].
			String value = encoding != null ? item.getString(encoding) : item.getString();
			Object oldValue = paramMap.get(name);
			if (oldValue == null) {
				paramMap.put(name, value);
			} else if (oldValue instanceof String) {
				String[] s = new String[2];
				s[0] = (String) oldValue;
				s[1] = value;
				paramMap.put(name, s);
			} else {
				String[] oldArray = (String[]) oldValue;
				String[] s = new String[oldArray.length + 1];
				for (int i = 0; i < oldArray.length; i++) {
					s[i] = oldArray[i];
				}
				s[oldArray.length] = value;
				paramMap.put(name, s);
			}
		} catch (UnsupportedEncodingException e) {
			// On an unknown encoding the field is skipped.
			e.printStackTrace();
		}
	}

	private void processUploadedFile(FileItem item) {
		if (uploadFileList == null) {
			uploadFileList = new ArrayList();
		}
		uploadFileList.add(new UploadFile(item));
	}

	public void setReqCharset(String reqCharset) {
		this.reqCharset = reqCharset;
	}

	public void setSpringContext(WebApplicationContext springContext) {
		this.springContext = springContext;
		Object obj = null;
		// 寻找baseDao
		try {
			// getBean throws when no bean has this id; that only logs a warning, and baseDao
			// changes only if the bean is a GeneralDAO.
			obj = this.springContext.getBean(BASE_DAO_BEANID);
		} catch (Throwable e) {
			baseLogger.warn("no baseDao in spring config!");
		}
		if (obj != null && obj instanceof GeneralDAO) {
			baseDao = (GeneralDAO) obj;
		}
	}

	public void setBaseDao(GeneralDAO baseDao) {
		this.baseDao = baseDao;
	}

	public void setFileMaxSize(long fileMaxSize) {
		this.fileMaxSize = fileMaxSize;
	}

	public void setTmpDir(String tmpDir) {
		this.tmpDir = tmpDir;
	}

	public void setTotalFileMaxSize(long totalFileMaxSize) {
		this.totalFileMaxSize = totalFileMaxSize;
	}

	public List<UploadFile> getUploadFileList() {
		return uploadFileList;
	}

	public UploadFile getUploadFile() {
		if ((uploadFileList == null) || (uploadFileList.size() == 0))
			return null;
		return uploadFileList.get(0);
	}

	public Object getSpringBean(String beanName) {
		return springContext.getBean(beanName);
	}

	public Map getParamMap() {
		return paramMap;
	}

	public String[] getStringArrayFromMap(String name) {
		Object obj = paramMap.get(name);
		if (obj == null)
			return null;
		if (obj instanceof String) {
			String[] v = new String[1];
			v[0] = (String) obj;
			return v;
		} else
			return (String[]) obj;
	}

	public int[] getIntArrayFromMap(String name) {
		String[] str = getStringArrayFromMap(name);
		if (str == null)
			return null;
		int[] v = new int[str.length];
		for (int i = 0; i < v.length; i++) {
			// A value that is not an integer makes parseInt throw NumberFormatException.
			v[i] = Integer.parseInt(str[i]);
		}
		return v;
	}

	protected void checkOptionCondition(final String name, String noUseValue) {
		// Removes the parameter when its value equals noUseValue, so later fillModel calls leave
		// that property unset.
		String s = (String) paramMap.get(name);
		if ((s != null) && s.equals(noUseValue)) {
			paramMap.remove(name);
		}
	}

	protected void addValidateMsg(String labelKey, String labelBundle,
			String msgKey, String msgBundle) {
		// One list per request, stored under ValidatorMsgTag.VALIDATOR_MSG and created on the
		// first call.
		List<ValidateMsg> resultList = (List<ValidateMsg>) request
				.getAttribute(ValidatorMsgTag.VALIDATOR_MSG);
		if (resultList == null) {
			resultList = new ArrayList<ValidateMsg>();
			request.setAttribute(ValidatorMsgTag.VALIDATOR_MSG, resultList);
		}
		ValidateMsg valMsg = new ValidateMsg();
		// With a null bundle the key is kept as literal text; otherwise it is kept as a key with
		// its bundle. The message follows the same rule.
		if (labelBundle == null) {
			valMsg.setLabel(labelKey);
			valMsg.setLabelKey(null);
			valMsg.setLabelBundle(null);
		} else {
			valMsg.setLabel(null);
			valMsg.setLabelKey(labelKey);
			valMsg.setLabelBundle(labelBundle);
		}
		if (msgBundle == null) {
			valMsg.setMsg(msgKey);
			valMsg.setMsgKey(null);
			valMsg.setMsgBundle(null);
		} else {
			valMsg.setMsg(null);
			valMsg.setMsgKey(msgKey);
			valMsg.setMsgBundle(msgBundle);
		}

		resultList.add(valMsg);
	}
}
