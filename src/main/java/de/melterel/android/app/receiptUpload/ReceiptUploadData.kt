package de.melterel.android.app.receiptUpload

/**
 * Body of a receipt upload: the cashback id and the receipt as a Base64 encoded PDF.
 */
class ReceiptUploadData(val cashbackId: String, val image: String)
