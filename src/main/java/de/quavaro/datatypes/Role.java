/*
 * Holds a role name and hands it back unchanged from toString.
 */
package de.quavaro.datatypes;

public class Role {
	private String name;

	public Role(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
