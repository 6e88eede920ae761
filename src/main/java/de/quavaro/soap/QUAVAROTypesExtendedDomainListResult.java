/*
 * Narrows the parent's result to an array of extended domains, held in this class's own field.
 */
package de.quavaro.soap;

public class QUAVAROTypesExtendedDomainListResult extends QUAVAROTypesDomainListResult {
	private QUAVAROTypesExtendedDomain[] Result;

	@Override
	public QUAVAROTypesExtendedDomain[] getResult() {
		return Result;
	}

	public void setResult(QUAVAROTypesExtendedDomain[] Result) {
		this.Result = Result;
	}
}
