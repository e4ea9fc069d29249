/*
 * Holds a type and an index as two package-visible ints, with no behavior.
 */
package net.torrario.avg.nonoura_gp;

class FlagParam {
	int type;
	int index;
}
