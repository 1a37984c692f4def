/*
 * Sample action whose methods return views of each kind the servlet tests check, a relative JSP, a
 * root JSP, a redirect, an absolute redirect, a tiles definition or null, and store what they get
 * in the request or session for the tests to read.
 */
package com.garvitor.sweb.mvc.sample;

import com.garvitor.sweb.mvc.PageAction;

/**
 * the action of the servlet tests, /user/METHOD.do
 */
public class UserAction extends PageAction {
	private String title = "new";
	private String label;
	private Object helper;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setHelper(Object helper) {
		this.helper = helper;
	}

	/**
	 * Stores the injected properties plus the inherited pageSize and baseDao, so tests see what
	 * the factory and action config set.
	 */
	public String show() {
		storeInRequest("title", title);
		storeInRequest("label", label);
		storeInRequest("pageSize", pageSize);
		storeInRequest("helper", helper);
		storeInRequest("dao", baseDao);
		return "show.jsp";
	}

	public String done() {
		return "/done.jsp";
	}

	public String back() {
		return "redirect:show.do";
	}

	public String away() {
		return "redirect:$http://localhost/away";
	}

	public String fail() {
		return null;
	}

	public String data() {
		storeInRequest("user", createModel(User.class));
		storeInRequest("tags", getStringArrayFromMap("tag"));
		storeInSession("ids", getIntArrayFromMap("ids"));
		return "show.jsp";
	}

	public String upload() {
		// paramMap also holds the multipart text fields, as the note field shows.
		storeInRequest("note", paramMap.get("note"));
		storeInRequest("files", getUploadFileList());
		return "show.jsp";
	}

	public String save() {
		if ("taken".equals(paramMap.get("name"))) {
			// Literal label and text with no bundle keys, then back to the form.
			addValidateMsg("姓名", null, "已被使用", null);
			return "form.jsp";
		}
		return "redirect:list.do";
	}

	public String list() {
		// Counts rows with user.count and fetches the requested page with user.list.autopage.
		storeInRequest("list", getPageList("user.count", "user.list.autopage"));
		return "list.jsp";
	}

	public String tiles() {
		return "tiles:main:body=list.jsp";
	}
}
