// Stand-in for TMDFe of package procMDFe of the swconsultoria MDF-e library (same layout as mdfe.TMDFe).
package br.com.swconsultoria.mdfe.schema_300.procMDFe;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TMDFeProc")
public class TMDFe extends br.com.swconsultoria.mdfe.schema_300.mdfe.TMDFe {
}
