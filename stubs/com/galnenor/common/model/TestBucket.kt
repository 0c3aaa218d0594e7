// Stand-in for the maker's Proctor model under its other renamed package (com.galnenor.common.model,
// not served): the same bucket class as com.obmebex.proctor.common.model.TestBucket.
package com.galnenor.common.model

typealias TestBucket = com.obmebex.proctor.common.model.TestBucket
