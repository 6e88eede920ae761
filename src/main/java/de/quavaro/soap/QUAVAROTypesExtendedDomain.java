/*
 * Adds no fields; SOAPClient fills the inherited Name and Type fields.
 */
package de.quavaro.soap;

public class QUAVAROTypesExtendedDomain extends QUAVAROTypesValidDomain {
}
