import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Scrive la classe R di una libreria Android a partire dal suo R.txt.
 *
 * Uso: java GeneraR.java pacchetto R.txt cartella
 *
 * Ogni risorsa riceve un id dell'app (0x7f......) distinto, con tipi da 0x10
 * in su per non toccare quelli di Liger. Gli indici degli styleable restano
 * quelli di R.txt; negli array una voce 0x0 e' l'attr che il suo indice nomina.
 */
public class GeneraR
{

	public static void main (String[] arg) throws Exception
	{
		String pacchetto = arg[0];
		Map<String, StringBuilder> tipi = new LinkedHashMap<>();
		Map<String, Integer> basi = new HashMap<>();
		Map<String, Integer> quanti = new HashMap<>();
		String[] voci = null;
		String array = null;

		for (String riga : Files.readAllLines(Path.of(arg[1])))
		{
			String[] p = riga.trim().split(" ", 4);
			if (p.length < 4)
				continue;

			if (p[0].equals("int[]"))
			{
				/* Le righe degli indici seguono l'array: le voci si chiudono alla fine. */
				chiudi(tipi, array, voci);
				array = p[2];
				String elenco = p[3].replaceAll("[{} ]", "");
				voci = elenco.isEmpty() ? new String[0] : elenco.split(",");
			}
			else if (p[1].equals("styleable"))
			{
				int i = Integer.parseInt(p[3]);
				if (p[2].startsWith(array + "_") && Integer.decode(voci[i]) == 0)
					voci[i] = "attr." + p[2].substring(array.length() + 1);
				campo(tipi, p[1], "int", p[2], p[3]);
			}
			else
			{
				int base = basi.computeIfAbsent(p[1], t -> 0x7f000000 | (0x10 + basi.size()) << 16);
				int n = quanti.merge(p[1], 1, Integer::sum) - 1;
				campo(tipi, p[1], "int", p[2], String.format("0x%08x", base | n));
			}
		}
		chiudi(tipi, array, voci);

		StringBuilder java = new StringBuilder("package " + pacchetto + ";\n\n")
				.append("/* Scritta da GeneraR.java a ogni build. */\n")
				.append("public final class R\n{\n");
		for (Map.Entry<String, StringBuilder> t : tipi.entrySet())
			java.append("\n\tpublic static final class ").append(t.getKey()).append("\n\t{\n")
					.append(t.getValue()).append("\t}\n");
		java.append("\n}\n");

		Path file = Path.of(arg[2], pacchetto.replace('.', '/'), "R.java");
		Files.createDirectories(file.getParent());
		Files.writeString(file, java);
	}


	private static void chiudi (Map<String, StringBuilder> tipi, String array, String[] voci)
	{
		if (array != null)
			campo(tipi, "styleable", "int[]", array, "{ " + String.join(", ", voci) + " }");
	}


	private static void campo (Map<String, StringBuilder> tipi, String tipo, String java, String nome, String valore)
	{
		tipi.computeIfAbsent(tipo, t -> new StringBuilder())
				.append("\t\tpublic static ").append(java).append(' ').append(nome)
				.append(" = ").append(valore).append(";\n");
	}

}
