package erp.telas;

import java.util.Vector;

/** Main window of a module with login: the LoginPD connects before the menus are built. */
public abstract class AplicativoPD extends Aplicativo {

	private static final long serialVersionUID = 1L;

	protected String sNomeModulo = "";

	protected String sNomeSis = "";

	protected String sMailSuporte = "";

	protected Vector<String> vEquipeSis = new Vector<String>();

	/**
	 * oAux is an extra argument both modules pass as null. When Aplicativo.con is already open
	 * (set by a caller that connected on its own) the login dialog is not shown.
	 */
	public AplicativoPD( String sIcone, String sImgLogin, int iCodSis, String sNomeSis, int iCodModu, String sTitulo, Object oAux,
			EPrincipalPD pnPrincipal, Class<? extends LoginPD> cLogin ) {
		// The login class must declare a constructor taking (String, String): image, then title.
		// Without one, construction fails with a RuntimeException.
		super( sIcone, iCodSis, iCodModu, sTitulo, pnPrincipal );
		this.sNomeSis = sNomeSis;
		if ( con == null ) {
			LoginPD dl;
			try {
				dl = cLogin.getDeclaredConstructor( String.class, String.class ).newInstance( sImgLogin, sTitulo );
			}
			catch ( ReflectiveOperationException e ) {
				throw new RuntimeException( "Tela de login não criada", e );
			}
			dl.setVisible( true );
			if ( !dl.OK ) {
				// Leaving the login any way other than OK ends the whole application with status
				// 0.
				System.exit( 0 );
			}
		}
		// Runs on both paths, always after a connection exists.
		carregaSessao();
	}

	public static boolean monitorarVendasMobile() {
		return bMonitorarVendasMobile;
	}

}
