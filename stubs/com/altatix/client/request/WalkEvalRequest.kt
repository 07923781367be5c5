// Stand-in for the host program's evaluator request: the function and its inputs.
package com.altatix.client.request

import com.altatix.client.response.NamedValue

data class WalkEvalRequest(val symbolId: String, val inputs: List<NamedValue> = emptyList())
