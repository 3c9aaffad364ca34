package erp.nfe;
import br.com.swconsultoria.nfe.schema.envEventoCancNFe.TEvento;

import erp.funcoes.Funcoes;
import erp.funcoes.FuncoesVendas;
import erp.nfe.objetosV400.AssinarXml;
import erp.nfe.objetosV400.EnviarXmlEvento;
import erp.telas.Aplicativo;

import java.awt.Component;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;

public class EmissorNFeNFCe400 {

    private static boolean           bAssinada;

    public static  Connection        con                 = null;

    private static ResultSet         rsInfoEmp;

    private static ResultSet         rsDocto;

    private static ResultSet         rsRec;

    private static ResultSet         rsInfoAdic;

    private static ResultSet         rsFrete;

    private static ResultSet         rsMunic;

    private static ResultSet         rsMeiosPag;

    public  static String            DescEvento          = "";

    public  static String            xJust               = "";

    public  static String            driveServidor;

    public  static String            driveServidor1;


    /**
     * Builds the correction-letter event detail from the static DescEvento and xJust, so both must
     * be set before the call. The usage-condition text is fixed and passed on verbatim.
     */
    private br.com.swconsultoria.nfe.schema.envcce.TEvento.InfEvento.DetEvento dadosCCe() {

        br.com.swconsultoria.nfe.schema.envcce.TEvento.InfEvento.DetEvento detEvento = new br.com.swconsultoria.nfe.schema.envcce.TEvento.InfEvento.DetEvento();
        detEvento.setVersao("1.00");
        detEvento.setDescEvento(DescEvento);
        detEvento.setXCorrecao( xJust );
        detEvento.setXCondUso("A Carta de Correcao e disciplinada pelo paragrafo 1o-A do art. 7o do Convenio S/N, de 15 de dezembro de 1970 e pode ser utilizada para regularizacao de erro ocorrido na emissao de documento fiscal, desde que o erro nao esteja relacionado com: I - as variaveis que determinam o valor do imposto tais como: base de calculo, aliquota, diferenca de preco, quantidade, valor da operacao ou da prestacao; II - a correcao de dados cadastrais que implique mudanca do remetente ou do destinatario; III - a data de emissao ou de saida.");

        return detEvento;
    }

    public boolean assinarXMLEnvEvento( String arqEnvEvento ) {
        boolean bRetorno = false;
        try {

            Funcoes.mensagemTemp("Assinando XML EnvEvento CCe da " + EspNF + " - Aguarde...", "Emissor " + EspNF, 2);

            AssinarXml assinarXml = new AssinarXml();

            File fArq1 = new File( arqEnvEvento );
            if ( ! fArq1.exists() ) {
                Funcoes.mensagemErro(null, "Erro - Arquivo XML: " + arqEnvEvento + " não encontrado!");
                return false;
            }

            String arqEnvEventoAss = arqEnvEvento;
            arqEnvEventoAss = arqEnvEventoAss.replace(".xml","_Ass.xml");

            // An empty or null document model defaults to "55" before signing. The value stays in
            // the static field, so later calls in this run also see "55".
            if ( ( CodDocFisc == null ) || CodDocFisc.equals("") )
                CodDocFisc = "55";

            // The signed output sits beside the input with "_Ass" before ".xml", for example
            // "cce.xml" becomes "cce_Ass.xml". A name without ".xml" is unchanged, so the input
            // path is passed as the output too.
            bRetorno = assinarXml.assinar( arqEnvEvento, arqEnvEventoAss, "4", CodDocFisc );
            if ( bRetorno ) {
                Funcoes.mensagemTemp("XML EnviEvento:\n" + arqEnvEvento + "\nAssinado com sucesso!","Emissor " + EspNF,2);
            }
            else {
                Funcoes.mensagemInforma(null,"Erro - xml não assinado!");
            }

        } catch (Exception e) {
            if ( NivelMensagens > 0 ) {
                // Model "65" errors appear as a short timed message, while other models get the
                // full error dialog with details. Nothing is shown at all while NivelMensagens is
                // 0.
                if ( CodDocFisc.equals("65") ) {
                    Funcoes.mensagemTemp("Erro - Assinando XML de Evento da " + EspNF + "!\n" + e.toString(),"Emissor " + EspNF,3);
                }
                else {
                    Funcoes.mensagemErro(emissor,"Erro - Assinando XML de Evento da " + EspNF + "!\n" + e.toString(), true, con, e );
                }
            }
            e.printStackTrace();
        }
        return bRetorno;
    }

    public boolean enviarXMLEnvEvento( String arqEnvEvento, String arqRetEnvEvento, String sEvento, String WebService ) {
        boolean bRetorno = false;
        try {
            Funcoes.mensagemTemp("Enviando o xml do Evento - Aguarde...", "Emissor " + EspNF, 4);

            EnviarXmlEvento enviarXmlEvento = new EnviarXmlEvento();
            File fArq1 = new File( arqEnvEvento );
            if ( ! fArq1.exists() ) {
                Funcoes.mensagemErro(null, "Erro - Arquivo XML: " + arqEnvEvento + " não encontrado!");
                return false;
            }

            // An empty or null reply counts as failure, and no return file is written in that
            // case.
            String xmlRetEnvEvento = enviarXmlEvento.enviarXmlEnvEvento( arqEnvEvento, CodDocFisc, sEvento, WebService );
            if ( ( xmlRetEnvEvento == null ) || xmlRetEnvEvento.equals("") ) {
                if ( NivelMensagens > 0 ) {
                    if ( CodDocFisc.equals("65") ) {
                        Funcoes.mensagemTemp("Não obteve retorno para o envio do Evento da NF-e!", "Emissor " + EspNF, 3);
                    }
                    else {
                        Funcoes.mensagemErro(emissor, "Não obteve retorno para o envio do Evento da NF-e!" );
                    }
                }
                return false;
            }

            // The reply is parsed and any rejection is recorded before the file is saved. The
            // result is true once the reply is saved, even if SEFAZ rejected the event.
            FuncoesNFe400.obtemRetorno( xmlRetEnvEvento );
            FuncoesNFe400.registraRejeicaoDoRetornoAtual("1");
            Funcoes.mensagemTemp("Retorno SEFAZ:"
                                    + "\nCódigo: " + FuncoesNFe400.getcStat()
                                    + "\nMotivo: " + FuncoesNFe400.getMotivo(), "Emissor " + EspNF, 2);

            Funcoes.gravaArq(arqRetEnvEvento, xmlRetEnvEvento ) ;
            bRetorno = true;
        } catch (Exception e) {
            if ( NivelMensagens > 0 ) {
                if ( CodDocFisc.equals("65") ) {
                    Funcoes.mensagemTemp("Erro - Enviando Evento da " + EspNF + "!\n" + e.toString(),"Emissor " + EspNF,3);
                }
                else {
                    Funcoes.mensagemErro(emissor,"Erro - Enviando Evento da " + EspNF + "!\n" + e.toString(), true, con, e );
                }
            }
            e.printStackTrace();
        }
        return bRetorno;
    }

    /**
     * Stores the caller's result sets for the current document. The payment-method set is loaded
     * from CODDOCTO of the current row of rs, so rs must already be positioned on a row. On
     * failure the fields set so far keep their new values.
     */
    public void getResultSet(ResultSet rsInfoEmp0, ResultSet rs, ResultSet rsRec0, ResultSet rsInfoAdic0, ResultSet rsFrete0, ResultSet rsMunic0 ) {
    	try {
            rsInfoEmp   = rsInfoEmp0;
            rsDocto     = rs;
            rsRec       = rsRec0;
            rsInfoAdic  = rsInfoAdic0;
            rsFrete     = rsFrete0;
            rsMunic     = rsMunic0;
            rsMeiosPag  = FuncoesVendas.getRsMeiosPag( rsDocto.getInt("CODDOCTO") );
		} catch ( Exception e ) {
            mensagem( emissor, "Erro - Recebendo dados da " + EspNF + "!\n"+ e.toString(), "E", true, e );
			e.printStackTrace();
		}
    }

    /**
     * Writes up to two copies of a file, one under each configured server drive letter. If a
     * drive's root does not exist, the method returns at once, so a missing first drive also skips
     * the second copy.
     */
    public void gravaCopiasArquivos( String arquivo, String conteudo ) {

        if ( ( driveServidor != null ) && ! driveServidor.equals("")) {
            // primeira cópia
            File fArq1 = new File( driveServidor + ":" );
            if ( ! fArq1.exists() )
                return;

            String arqServidor = "";
            // A path whose second character is ':' already carries a drive letter. Only that
            // letter is swapped, so "C:\x.xml" with drive "F" becomes "F:\x.xml". Other paths get
            // "F:" prepended. A path shorter than two characters throws here.
            if ( arquivo.substring(1,2).equals(":") ) {
                arqServidor = driveServidor+arquivo.substring(1);
            }
            else {
                arqServidor = driveServidor+":"+arquivo;
            }
            // The application folder name is removed from the server path, so the copy lands one
            // level up on the server drive. iCodSis 1 removes "Datasystem" and any other value
            // removes "Newgrid". Both slash styles are handled.
            if ( Aplicativo.iCodSis==1 ) {
                arqServidor = arqServidor.replace("/Datasystem","");
                arqServidor = arqServidor.replace("\\Datasystem","");
            }
            else {
                arqServidor = arqServidor.replace("/Newgrid","");
                arqServidor = arqServidor.replace("\\Newgrid","");
            }
            if ( ! arqServidor.equals("") ) {
                Funcoes.gravaArq( arqServidor, conteudo );
            }
        }

        if ( ( driveServidor1 != null ) && ! driveServidor1.equals("")) {
            // segunda cópia
            File fArq1 = new File( driveServidor1 + ":" );
            if ( ! fArq1.exists() )
                return;

            String arqServidor = "";
            // Same drive-letter rule as the first copy, applied to the second drive.
            if ( arquivo.substring(1,2).equals(":") ) {
                arqServidor = driveServidor1+arquivo.substring(1);
            }
            else {
                arqServidor = driveServidor1+":"+arquivo;
            }
            if ( Aplicativo.iCodSis==1 ) {
                arqServidor = arqServidor.replace("/Datasystem","");
                arqServidor = arqServidor.replace("\\Datasystem","");
            }
            else {
                arqServidor = arqServidor.replace("/Newgrid","");
                arqServidor = arqServidor.replace("\\Newgrid","");
            }
            if ( ! arqServidor.equals("") ) {
                Funcoes.gravaArq( arqServidor, conteudo );
            }
        }
    }

    private static int NivelMensagens = 0;
    private static String            CodDocFisc      = "";
    private static String            EspNF           = "";

    private static Component emissor = null;

    public static void mensagemRetorno( int num ) {
	}

    /**
     * Message routing shared by the emitter. Nothing is shown while NivelMensagens is 0. Model
     * "65" always uses a timed message whatever the type. "E" shows an error, with details when
     * bDetalhe is true, and any other type shows an informational message.
     */
    private void mensagem( Component cComponente, String sMensagem, String sTipo, boolean bDetalhe, Exception erro ) {
		if ( NivelMensagens>0 ) {
            if ( CodDocFisc.equals("65") ) {
				Funcoes.mensagemTemp( sMensagem, "Emissor "+EspNF, 3);
            }
			else if ( sTipo.equals("E") ) {
                if ( bDetalhe )
                    Funcoes.mensagemErro( cComponente, sMensagem, true, con, erro );
                else
                    Funcoes.mensagemErro( cComponente, sMensagem );
            }
			else {
				Funcoes.mensagemInforma( cComponente, sMensagem );
			}
		}
    }
    /**
     * Same routing as above, but detailed errors are logged with no exception attached.
     */
    private void mensagem( Component cComponente, String sMensagem, String sTipo, boolean bDetalhe ) {
		if ( NivelMensagens>0 ) {
            if ( CodDocFisc.equals("65") ) {
				Funcoes.mensagemTemp( sMensagem, "Emissor "+EspNF, 3 );
            }
			else if ( sTipo.equals("E") ) {
                if ( bDetalhe )
                    Funcoes.mensagemErro( cComponente, sMensagem, true, con, null );
                else
                    Funcoes.mensagemErro( cComponente, sMensagem );
            }
			else {
				Funcoes.mensagemInforma( cComponente, sMensagem );
			}
		}
    }

    /**
     * Reports the bAssinada flag. The signing methods here never set it, so it holds its default
     * unless set elsewhere in the class.
     */
    public boolean assinada() {
		return bAssinada;
    }

}
