/*
 * Codes and text forms for three unary operators, plus one occurrence's position, size and code.
 */
package net.torrario.avg.nonoura_gp;

class Operator {
	static final int NEG = 1;
	static final int NOT = 2;
	static final int INV = 3;

	static final String STRNEG = "neg";
	static final String STRNOT = "!";
	static final String STRINV = "~";

	int pos;
	int size;
	int operator;
}
