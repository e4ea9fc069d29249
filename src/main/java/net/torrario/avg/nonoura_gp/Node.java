/*
 * Binary tree node: an expression string with left and right children.
 */
package net.torrario.avg.nonoura_gp;

class Node {
	String expression;
	Node left;
	Node right;
}
