/*
 * Script position record: two names and a counter, serialized inside Script.
 */
package net.torrario.avg.nonoura_gp;

import java.io.Serializable;

class ScriptStatus implements Serializable {
	private static final long serialVersionUID = 1;

	String name;
	String name2;
	int counter;

	/**
	 * Keeps the text between the last '/' and the last '.', so data/op.txt gives op. With no '.',
	 * substring throws and the whole string is kept.
	 */
	public void setName(String name) {
		try {
			this.name = name.substring(name.lastIndexOf('/') + 1, name
					.lastIndexOf('.'));
		} catch (StringIndexOutOfBoundsException e) {
			this.name = name;
		}
	}

	public String getName() {
		return name;
	}

	public void setName2(String name2) {
		try {
			this.name2 = name2.substring(name2.lastIndexOf('/') + 1, name2
					.lastIndexOf('.'));
		} catch (StringIndexOutOfBoundsException e) {
			this.name2 = name2;
		}
	}

	public String getName2() {
		return name2;
	}

	public void setCounter(int counter) {
		this.counter = counter;
	}

	public int getCounter() {
		return counter;
	}
}
