/*
 * Serves the user list, form, save and upload actions; each method returns a view string that
 * names either a tiles body page or a redirect, using inherited request helpers and the DAO.
 */
package com.garvitor.sweb.example;

import com.garvitor.sweb.mvc.PageAction;
import com.garvitor.sweb.mvc.UploadFile;

import java.io.File;

/**
 * 示例：/user/list.do, /user/form.do, /user/save.do, /user/upload.do
 */
public class UserAction extends PageAction {

	public String list() {
		checkOptionCondition("name", "");
		storeInRequest("userList", getPageList("user.count", "user.list.autopage"));
		return "tiles:main:body=list.jsp";
	}

	public String form() {
		return "tiles:main:body=form.jsp";
	}

	/**
	 * 通过userAction.val的验证后才会执行
	 */
	public String save() {
		paramMap.put("birthday.format", "yyyy-MM-dd");
		int id = baseDao.insertAndGetId("user.insert", paramMap);
		// Redirects to the list page with the generated id in the added parameter.
		return "redirect:list.do?added=" + id;
	}

	public String upload() throws Exception {
		UploadFile file = getUploadFile();
		if (file != null) {
			// Uploads are placed in a sweb-upload folder under tmpDir, which mkdirs creates if it
			// is absent, and keep the file name that was sent.
			File dir = new File(tmpDir, "sweb-upload");
			dir.mkdirs();
			file.moveTo(new File(dir, file.getFileName()));
			storeInRequest("file", file);
		}
		return "tiles:main:body=upload.jsp";
	}
}
