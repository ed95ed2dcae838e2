/*
 * Error info that carries only the DEFAULT config event template.
 */
package app.ble.gatt

class DefaultConfig : ErrorInfo(ConfigEventTemplates.DEFAULT)
