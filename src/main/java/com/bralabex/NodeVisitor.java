/*
 * Defines a generic visitor contract over the node types nested in GrammarParser: each overload
 * accepts one of those types and yields a value of type T, so one implementation can turn a whole
 * parse tree into a single kind of result. These overloads sit beside the methods inherited from
 * ANTLR's ParseTreeVisitor rather than replacing them. The interface supplies no bodies, so every
 * implementation must define all of them as well as the inherited ones.
 */
package com.bralabex;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * Visitor with one overload per parse-tree context of {@link GrammarParser}.
 */
public interface NodeVisitor<T> extends ParseTreeVisitor<T> {

	/**
	 * Overloads are chosen at compile time from the argument's static type, not from the object's
	 * runtime class. A child fetched as ParseTree therefore binds to the inherited
	 * visit(ParseTree), and only a reference already typed as GrammarParser.dg reaches this
	 * method.
	 */
	T visit(GrammarParser.dg node);

	T visit(GrammarParser.dh node);

	T visit(GrammarParser.di node);

	T visit(GrammarParser.dj node);

	T visit(GrammarParser.dk node);

	T visit(GrammarParser.dl node);

	T visit(GrammarParser.dm node);

	T visit(GrammarParser.dn node);

	T visit(GrammarParser.do_ node);

	T visit(GrammarParser.dp node);

	T visit(GrammarParser.dq node);

	T visit(GrammarParser.dr node);

	T visit(GrammarParser.ds node);

	T visit(GrammarParser.dt node);

	T visit(GrammarParser.du node);

	T visit(GrammarParser.dv node);

	T visit(GrammarParser.dw node);

	T visit(GrammarParser.dx node);

	T visit(GrammarParser.dy node);

	T visit(GrammarParser.dz node);

	T visit(GrammarParser.ea node);

	/**
	 * Declaration order carries no meaning for the compiler, so regrouping or sorting these
	 * overloads changes nothing about which one a call resolves to.
	 */
	T visit(GrammarParser.bg node);

	T visit(GrammarParser.bh node);

	T visit(GrammarParser.bi node);

	T visit(GrammarParser.bj node);

	T visit(GrammarParser.bk node);

	T visit(GrammarParser.bl node);

	T visit(GrammarParser.bm node);

	T visit(GrammarParser.bn node);

	T visit(GrammarParser.bo node);

	T visit(GrammarParser.bp node);

	T visit(GrammarParser.bq node);

	T visit(GrammarParser.br node);

	T visit(GrammarParser.bs node);

	T visit(GrammarParser.bt node);

	T visit(GrammarParser.bu node);

	T visit(GrammarParser.bv node);

	T visit(GrammarParser.bw node);

	T visit(GrammarParser.bx node);

	T visit(GrammarParser.by node);

	T visit(GrammarParser.bz node);

	T visit(GrammarParser.ca node);

	T visit(GrammarParser.cb node);

	T visit(GrammarParser.cc node);

	T visit(GrammarParser.cd node);

	T visit(GrammarParser.ce node);

	T visit(GrammarParser.cf node);

	T visit(GrammarParser.cg node);

	T visit(GrammarParser.ch node);

	T visit(GrammarParser.ci node);

	T visit(GrammarParser.cj node);

	T visit(GrammarParser.ck node);

	T visit(GrammarParser.cl node);

	T visit(GrammarParser.cm node);

	T visit(GrammarParser.cn node);

	T visit(GrammarParser.co node);

	T visit(GrammarParser.cp node);

	T visit(GrammarParser.cq node);

	T visit(GrammarParser.cr node);

	T visit(GrammarParser.cs node);

	T visit(GrammarParser.ct node);

	T visit(GrammarParser.cu node);

	T visit(GrammarParser.cv node);

	T visit(GrammarParser.cw node);

	T visit(GrammarParser.cx node);

	T visit(GrammarParser.cy node);

	T visit(GrammarParser.cz node);

	T visit(GrammarParser.da node);

	T visit(GrammarParser.db node);

	T visit(GrammarParser.dc node);

	T visit(GrammarParser.dd node);

	T visit(GrammarParser.de node);

	T visit(GrammarParser.df node);

	/**
	 * If one of these node types extends another, a call whose argument is statically the subtype
	 * resolves to the more specific overload, so the more general method is not reached for it
	 * unless the argument is cast up.
	 */
	T visit(GrammarParser.h node);

	T visit(GrammarParser.ao node);

	T visit(GrammarParser.y node);

	T visit(GrammarParser.z node);

	T visit(GrammarParser.aa node);

	T visit(GrammarParser.ab node);

	T visit(GrammarParser.ac node);

	T visit(GrammarParser.ad node);

	T visit(GrammarParser.ae node);

	T visit(GrammarParser.af node);

	T visit(GrammarParser.ag node);

	T visit(GrammarParser.ah node);

	T visit(GrammarParser.ai node);

	T visit(GrammarParser.aj node);

	T visit(GrammarParser.ak node);

	T visit(GrammarParser.al node);

	T visit(GrammarParser.am node);

	T visit(GrammarParser.an node);

	T visit(GrammarParser.eb node);

	T visit(GrammarParser.ec node);

	T visit(GrammarParser.ed node);

	T visit(GrammarParser.ee node);

	T visit(GrammarParser.ef node);

	T visit(GrammarParser.eg node);

	T visit(GrammarParser.eh node);

	T visit(GrammarParser.ei node);

	T visit(GrammarParser.ej node);

	T visit(GrammarParser.ek node);

	T visit(GrammarParser.el node);

	T visit(GrammarParser.em node);

	T visit(GrammarParser.en node);

	T visit(GrammarParser.eo node);

	T visit(GrammarParser.ep node);

	T visit(GrammarParser.eq node);

	T visit(GrammarParser.er node);

	T visit(GrammarParser.et node);

	T visit(GrammarParser.eu node);

	T visit(GrammarParser.ev node);

	T visit(GrammarParser.ex node);

	T visit(GrammarParser.ey node);

	T visit(GrammarParser.ez node);

	/**
	 * Adding an overload here breaks the source of every class implementing the interface until
	 * that class supplies a body. Lambdas cannot target this type either, because it declares many
	 * abstract methods.
	 */
	T visit(GrammarParser.i node);

	T visit(GrammarParser.ap node);

	T visit(GrammarParser.aq node);

	T visit(GrammarParser.ar node);

	T visit(GrammarParser.as node);

	T visit(GrammarParser.at node);

	T visit(GrammarParser.au node);

	T visit(GrammarParser.av node);

	T visit(GrammarParser.aw node);

	T visit(GrammarParser.ax node);

	T visit(GrammarParser.ay node);

	T visit(GrammarParser.az node);

	T visit(GrammarParser.ba node);

	T visit(GrammarParser.bb node);

	T visit(GrammarParser.bc node);

	T visit(GrammarParser.bd node);

	T visit(GrammarParser.be node);

	T visit(GrammarParser.bf node);

	T visit(GrammarParser.j node);

	T visit(GrammarParser.k node);

	T visit(GrammarParser.ff node);

	T visit(GrammarParser.fg node);

	T visit(GrammarParser.fh node);

	T visit(GrammarParser.fi node);

	T visit(GrammarParser.l node);

	T visit(GrammarParser.m node);

	T visit(GrammarParser.fj node);

	T visit(GrammarParser.fk node);

	T visit(GrammarParser.n node);

	T visit(GrammarParser.fl node);

	T visit(GrammarParser.fn node);

	T visit(GrammarParser.o node);

	T visit(GrammarParser.p node);

	T visit(GrammarParser.fo node);

	T visit(GrammarParser.fp node);

	T visit(GrammarParser.fq node);

	T visit(GrammarParser.q node);

	T visit(GrammarParser.fr node);

	T visit(GrammarParser.fs node);

	T visit(GrammarParser.ft node);

	T visit(GrammarParser.fu node);

	T visit(GrammarParser.fv node);

	T visit(GrammarParser.fw node);

	T visit(GrammarParser.fx node);

	T visit(GrammarParser.fy node);

	T visit(GrammarParser.fz node);

	/**
	 * Removing an overload does not break callers that still pass that node type if another
	 * overload or the inherited visit(ParseTree) can accept it; such calls quietly rebind to the
	 * wider method.
	 */
	T visit(GrammarParser.b_2 node);

	T visit(GrammarParser.c_2 node);

	T visit(GrammarParser.d_2 node);

	T visit(GrammarParser.e_2 node);

	T visit(GrammarParser.f_2 node);

	T visit(GrammarParser.g_2 node);

	T visit(GrammarParser.gh node);

	T visit(GrammarParser.gi node);

	T visit(GrammarParser.fa node);

	T visit(GrammarParser.fb node);

	T visit(GrammarParser.fc node);

	T visit(GrammarParser.fd node);

	T visit(GrammarParser.gj node);

	T visit(GrammarParser.gk node);

	T visit(GrammarParser.ga node);

	T visit(GrammarParser.gb node);

	T visit(GrammarParser.u node);

	T visit(GrammarParser.gl node);

	T visit(GrammarParser.gm node);

	T visit(GrammarParser.gc node);

	T visit(GrammarParser.gd node);

	T visit(GrammarParser.gn node);

	T visit(GrammarParser.go node);

	T visit(GrammarParser.ge node);

	T visit(GrammarParser.gf node);

	T visit(GrammarParser.gp node);

	T visit(GrammarParser.gq node);

	T visit(GrammarParser.gr node);

	T visit(GrammarParser.gs node);

	T visit(GrammarParser.v node);

	T visit(GrammarParser.w node);

	T visit(GrammarParser.fe node);

	T visit(GrammarParser.r_2 node);

	T visit(GrammarParser.s node);

	T visit(GrammarParser.t node);

	T visit(GrammarParser.a_2 node);

	/**
	 * The result type is shared by all overloads, so a visitor that needs different result kinds
	 * for different nodes must choose a common supertype such as Object and cast at the call site.
	 */
	T visit(GrammarParser.x node);
}
