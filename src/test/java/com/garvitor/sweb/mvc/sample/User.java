/*
 * Plain bean with a name and an int age, filled from request parameters and read back in the
 * servlet and tag tests.
 */
package com.garvitor.sweb.mvc.sample;

public class User {
	private String name;
	private int age;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getAge() {
		return age;
	}

	public void setAge(int age) {
		this.age = age;
	}
}
