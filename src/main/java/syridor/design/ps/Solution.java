package syridor.design.ps;

import syridor.base.EGO;

/** A solution of a synthesis problem, whose unit models are told of it while they are designed. */
public class Solution extends EGO {
}
