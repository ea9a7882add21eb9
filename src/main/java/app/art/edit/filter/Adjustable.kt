/*
 * Empty interface with no members; AlphaFilter and BlurFilter implement it.
 */
package app.art.edit.filter

interface Adjustable
