package com.altatix.codegym.wire

import com.altatix.codegym.judge.Sample

/** Request body carrying samples. */
data class SamplesRequest(
    val samples: List<Sample> = emptyList(),
)
