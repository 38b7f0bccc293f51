package com.quamevio.bastion.module.excheck

/** Grid cell sizes, split into those before and those after. */
internal class GridCells(val before: List<Float>, val after: List<Float>)
