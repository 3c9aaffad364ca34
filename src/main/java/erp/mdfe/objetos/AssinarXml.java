package erp.mdfe.objetos;

/** Assinatura XML-DSig do MDF-e (infMDFe, tipo "1") e dos seus eventos (infEvento, tipo "4"); o mesmo processo da NF-e. */
public class AssinarXml extends erp.nfe.objetosV400.AssinarXml {
}
