/*
 * Reads an NFC tag that launched the app, and on a valid tag opens the device list for the device
 * it names. onResume scans the NDEF records in the launching intent and passes each well-known
 * record's payload to the nested parser. A payload is accepted only when it splits into exactly
 * eight semicolon-separated fields. On acceptance the activity sets a stored flag and starts
 * DeviceListActivity with the tag's bda field, and it always finishes itself afterwards.
 */
package com.talrorex.mobile.activities

import android.app.Activity
import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import androidx.core.content.IntentCompat
import logging.Logger
import app.device.ByteUtils

class NfcLaunchActivity : Activity() {

    override fun onResume() {
        super.onResume()

        Logger.info("NfcLaunchActivity onResume")

        val action = intent.action

        // Only ACTION_NDEF_DISCOVERED intents are examined; any other action goes straight to
        // finish().
        if (NfcAdapter.ACTION_NDEF_DISCOVERED == action) {
            IntentCompat.getParcelableArrayExtra(
                intent,
                NfcAdapter.EXTRA_NDEF_MESSAGES,
                NdefMessage::class.java
            )?.forEach { obj ->
                val msg = obj as NdefMessage
                for (record in msg.records) {
                    // Records of any other TNF, or with an empty payload, are skipped without
                    // logging.
                    if (record.tnf == NdefRecord.TNF_WELL_KNOWN) {
                        val payload = record.payload
                        if (payload.isNotEmpty()) {
                            val tagInfo = NfcTagInfo.parse(payload)
                            if (tagInfo != null) {
                                // The stored flag is set only after the payload parses into eight
                                // fields.
                                ByteUtils.saveBoolean(applicationContext, "isinonlinemode", true)

                                intent = Intent(this, DeviceListActivity::class.java)
                                intent.putExtra("intent_key_c1_via_a1_bda", tagInfo.bda)
                                startActivity(intent)
                                finish()

                                Logger.info(
                                    "Found good nfc tag, bda: %s, serial: %s",
                                    tagInfo.bda,
                                    tagInfo.serialNo
                                )

                            } else {
                                Logger.info("Found invalid NFC tag, not proceeding")
                            }
                        }
                    }
                }
            }
        }

        // This runs on every pass, so the activity closes whether or not a usable tag was found.
        finish()
    }

    private class NfcTagInfo(
        private val tagNumber: Int,
        private val boardRevision: String,
        private val assemblyRevision: String,
        val serialNo: String,
        val bda: String,
        private val checksum: String
    ) {
        companion object NfcTagParser {
            fun parse(rawPayload: ByteArray): NfcTagInfo? {
                if (rawPayload.isEmpty()) {
                    return null
                }
                // The byte is sign-extended, but the masks still pick the right bits: status byte
                // 0x85 becomes -123, which masks to 0x80 (UTF-16) and a language code length of 5.
                val encodingValue = rawPayload[0].toInt()
                // status byte: bit 7 selects UTF-16, the low five bits hold the language code length
                val encodingMask = encodingValue and 0x80
                val languageCodeLength = encodingValue and 0x1F

                val encoding = if (encodingMask > 0) Charsets.UTF_16 else Charsets.UTF_8

                // The language code must fit in the bytes after the status byte; for example, a
                // 3-byte payload allows a length of at most 2.
                if (languageCodeLength > rawPayload.size - 1) {
                    Logger.info("Invalid language code length in nfc tag: %d", languageCodeLength)
                    return null
                }

                val languageCode = String(rawPayload, 1, languageCodeLength, Charsets.US_ASCII)

                // The text begins after the status byte and the language code; with status 0x02
                // and code "en", the offset is 3.
                val offset = languageCode.length + 1
                val payload = String(rawPayload, offset, rawPayload.size - offset, encoding)

                Logger.debug(payload)

                // Trailing empty fields are dropped, so "1;a;b;c;d;e;f;g;" still yields 8 fields,
                // while a text whose eighth field is empty yields 7 and is rejected.
                val tagComponents = payload.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                return if (tagComponents.size == 8) {
                    // A non-numeric first field becomes -1 instead of rejecting the tag.
                    val tagNumber = try {
                        tagComponents[0].toInt()
                    } catch (e: NumberFormatException) {
                        -1
                    }
                    // Fields 1 and 2 are not kept; fields 3 to 7 become the two revisions,
                    // serialNo, bda and checksum, in that order.
                    return NfcTagInfo(
                        tagNumber,
                        tagComponents[3],
                        tagComponents[4],
                        tagComponents[5],
                        tagComponents[6],
                        tagComponents[7]
                    )
                } else {
                    Logger.info("Invalid number of nfc tag components, nfc-tag: %s", payload)
                    null
                }
            }
        }
    }
}
