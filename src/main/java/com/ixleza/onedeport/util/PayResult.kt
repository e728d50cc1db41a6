/*
 * Splits the result on semicolons and keeps the text between "={" and the last "}" of the
 * resultStatus part. If there is no such part, resultStatus stays null.
 */
package com.ixleza.onedeport.util

/**
 * Parses the Alipay result string resultStatus={…};memo={…};result={…}.
 */
class PayResult(rawResult: String?) {

    var resultStatus: String? = null

    init {
        if (rawResult != null) {
            for (part in rawResult.split(";")) {
                if (part.startsWith("resultStatus={")) {
                    resultStatus = part.substringAfter("={").substringBeforeLast("}")
                }
            }
        }
    }
}
