/*
 * Outcome of checking a document: unchecked, valid or expired.
 */
package com.pritevia.app

enum class DocStatus { NOT_CHECKED, VALID, EXPIRED }
