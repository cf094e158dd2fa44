/*
 * Keeps one trace file name between lines; DatabaseGeneralError copies it when it is constructed.
 */
package oracle.rat.tfa.analysis.Globals;

/**
 * The trace file named by the last "Errors in file" line.
 */
public class hAlrtDbGenErr extends GlobalWrapper {

	private String fileName;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String pFileName) {
		fileName = pFileName;
	}
}
