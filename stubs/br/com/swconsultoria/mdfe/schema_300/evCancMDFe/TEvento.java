// Stand-in for TEvento of package evCancMDFe of the swconsultoria MDF-e library (same layout as eventoMDFe.TEvento).
package br.com.swconsultoria.mdfe.schema_300.evCancMDFe;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "TEventoevCancMDFe")
public class TEvento extends br.com.swconsultoria.mdfe.schema_300.eventoMDFe.TEvento {
}
