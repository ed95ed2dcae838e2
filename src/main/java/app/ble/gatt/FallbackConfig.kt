/*
 * Error info that carries only the FALLBACK config event template.
 */
package app.ble.gatt

class FallbackConfig : ErrorInfo(ConfigEventTemplates.FALLBACK)
