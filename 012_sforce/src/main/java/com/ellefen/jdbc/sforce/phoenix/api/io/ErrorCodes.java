/*
 * Declares integer error code constants, each equal to the number in its name, and through its two
 * parent interfaces also exposes their constants, so a class that implements or references this
 * one can use codes from all three. Blank lines split the codes into groups of nearby values. The
 * groups run upward from 9024 to 9600, and a final group holds values outside that span in no
 * sorted order.
 */
package com.ellefen.jdbc.sforce.phoenix.api.io;

import com.ellefen.jdbc.sforce.phoenix.sql.error.SqlErrorCodes;
import com.ellefen.portal.api.ErrorAPI;

/**
 * A constant declared here hides any same-named one from the parent interfaces, while a name
 * declared in both parents but not here is ambiguous when used by its simple name.
 */
public interface ErrorCodes extends SqlErrorCodes, ErrorAPI
{
	/**
	 * Interface fields are implicitly public, static and final, so these modifiers only restate
	 * that. Each is a compile-time constant that Java copies into the classes using it, so a
	 * changed value reaches those classes only after they are recompiled.
	 */
	public final static int		errorCode9024 = 9024;
	public final static int		errorCode9027 = 9027;
	public final static int		errorCode9037 = 9037;
	public final static int		errorCode9038 = 9038;

	/**
	 * Not every number in a range has a constant: 9039 to 9045, for instance, are skipped between
	 * this group and the one above.
	 */
	public final static int		errorCode9046 = 9046;
	public final static int		errorCode9054 = 9054;
	public final static int		errorCode9055 = 9055;
	public final static int		errorCode9073 = 9073;

	public final static int		errorCode9077 = 9077;

	public final static int		errorCode9082 = 9082;
	public final static int		errorCode9083 = 9083;
	public final static int		errorCode9084 = 9084;
	public final static int		errorCode9086 = 9086;
	public final static int		errorCode9087 = 9087;

	public final static int		errorCode9088 = 9088;
	public final static int		errorCode9089 = 9089;

	public final static int		errorCode9091 = 9091;
	public final static int		errorCode9092 = 9092;
	public final static int		errorCode9093 = 9093;
	public final static int		errorCode9094 = 9094;

	public final static int		errorCode9108 = 9108;
	public final static int		errorCode9109 = 9109;
	public final static int		errorCode9110 = 9110;
	public final static int		errorCode9111 = 9111;
	public final static int		errorCode9112 = 9112;

	public final static int		errorCode9127 = 9127;

	public final static int		errorCode9128 = 9128;

	public final static int		errorCode9130 = 9130;
	public final static int		errorCode9132 = 9132;

	public final static int		errorCode9134 = 9134;

	public final static int		errorCode9140 = 9140;

	public final static int		errorCode9141 = 9141;

	public final static int		errorCode9151 = 9151;

	public final static int		errorCode9178 = 9178;
	public final static int		errorCode9179 = 9179;

	public final static int		errorCode9224 = 9224;

	public final static int		errorCode9258 = 9258;
	public final static int		errorCode9259 = 9259;
	public final static int		errorCode9260 = 9260;
	public final static int		errorCode9261 = 9261;

	public final static int		errorCode9262 = 9262;
	public final static int		errorCode9263 = 9263;
	public final static int		errorCode9264 = 9264;
	public final static int		errorCode9265 = 9265;
	public final static int		errorCode9266 = 9266;
	public final static int		errorCode9267 = 9267;
	public final static int		errorCode9268 = 9268;

	public final static int		errorCode9269 = 9269;
	public final static int		errorCode9270 = 9270;
	public final static int		errorCode9271 = 9271;
	public final static int		errorCode9272 = 9272;
	public final static int		errorCode9273 = 9273;
	public final static int		errorCode9274 = 9274;
	public final static int		errorCode9275 = 9275;
	public final static int		errorCode9276 = 9276;
	public final static int		errorCode9277 = 9277;
	public final static int		errorCode9278 = 9278;

	public final static int		errorCode9279 = 9279;
	public final static int		errorCode9280 = 9280;
	public final static int		errorCode9281 = 9281;
	public final static int		errorCode9282 = 9282;

	public final static int		errorCode9283 = 9283;

	/**
	 * The codes jump here from 9283 to 9504, starting a long run that is nearly contiguous up to
	 * 9550.
	 */
	public final static int		errorCode9504 = 9504;
	public final static int		errorCode9505 = 9505;
	public final static int		errorCode9506 = 9506;
	public final static int		errorCode9507 = 9507;
	public final static int		errorCode9508 = 9508;
	public final static int		errorCode9509 = 9509;
	public final static int		errorCode9510 = 9510;

	public final static int		errorCode9511 = 9511;
	public final static int		errorCode9512 = 9512;
	public final static int		errorCode9513 = 9513;
	public final static int		errorCode9514 = 9514;
	public final static int		errorCode9515 = 9515;
	public final static int		errorCode9516 = 9516;

	public final static int		errorCode9517 = 9517;
	public final static int		errorCode9518 = 9518;
	public final static int		errorCode9519 = 9519;
	public final static int		errorCode9520 = 9520;
	public final static int		errorCode9521 = 9521;
	public final static int		errorCode9522 = 9522;
	public final static int		errorCode9523 = 9523;
	public final static int		errorCode9524 = 9524;
	public final static int		errorCode9525 = 9525;
	public final static int		errorCode9526 = 9526;
	public final static int		errorCode9527 = 9527;

	public final static int		errorCode9528 = 9528;
	public final static int		errorCode9529 = 9529;
	public final static int		errorCode9530 = 9530;
	public final static int		errorCode9531 = 9531;
	public final static int		errorCode9532 = 9532;
	public final static int		errorCode9533 = 9533;
	public final static int		errorCode9534 = 9534;
	public final static int		errorCode9535 = 9535;

	public final static int		errorCode9536 = 9536;
	
	public final static int 	errorCode9537 = 9537;

	public final static int 	errorCode9538 = 9538;
	
	public final static int 	errorCode9539 = 9539;

	public final static int 	errorCode9540 = 9540;
	
	public final static int 	errorCode9541 = 9541;

	public final static int 	errorCode9542 = 9542;

	public final static int 	errorCode9543 = 9543;

	public final static int 	errorCode9544 = 9544;

	public final static int 	errorCode9545 = 9545;

	public final static int 	errorCode9546 = 9546;

	public final static int 	errorCode9547 = 9547;

	public final static int 	errorCode9548 = 9548;

	public final static int 	errorCode9549 = 9549;
	public final static int 	errorCode9550 = 9550;

	/**
	 * 9551 has no constant, so the run resumes at 9552.
	 */
	public final static int 	errorCode9552 = 9552;

	public final static int 	errorCode9553 = 9553;

	public final static int 	errorCode9554 = 9554;

	public final static int 	errorCode9555 = 9555;

	public final static int 	errorCode9561 = 9561;

	public final static int 	errorCode9564 = 9564;

	public final static int 	errorCode9565 = 9565;

	public final static int 	errorCode9600 = 9600;

	/**
	 * This last group is unordered: 5564 is declared after 5599, and 423 comes after 6620.
	 */
	public final static int		errorCode5581 = 5581;
	public final static int		errorCode5592 = 5592;
	public final static int		errorCode5599 = 5599;
	public final static int		errorCode5564 = 5564;
	public final static int		errorCode6620 = 6620;
	/**
	 * The only constant here below 1000.
	 */
	public final static int		errorCode423 = 423;

}
