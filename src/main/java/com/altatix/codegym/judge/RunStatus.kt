/*
 * Four outcomes a judged run can be classed under, one of them OK.
 */
package com.altatix.codegym.judge

enum class RunStatus { OK, TIME_LIMIT, RUNTIME_ERROR, OUTPUT_LIMIT }
