/*
 * Names the two kinds of check that exist: Iqama and insurance.
 */
package com.pritevia.app

enum class CheckKind { IQAMA, INSURANCE }
