/*
 * Document kinds used to look up a worker's document records.
 */
package com.pritevia.app

enum class DocType { IQAMA, INSURANCE, PASSPORT, LICENCE }
