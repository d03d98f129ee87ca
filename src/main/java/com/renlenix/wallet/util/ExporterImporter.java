package com.renlenix.wallet.util;

import android.content.Context;

import com.renlenix.wallet.WalletApplication;
import com.renlenix.wallet.database.DatabaseAdapter;
import com.renlenix.wallet.pojo.Entry;
import com.renlenix.wallet.pojo.Field;
import com.renlenix.wallet.pojo.Group;
import com.renlenix.wallet.pojo.GroupField;
import com.renlenix.wallet.pojo.Wallet;
import com.renlenix.wallet.util.security.CryptoException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.FileUtils;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * Writes the wallet to a file as XML, CSV or SQLite, and reads XML, SQLite and KeePass CSV files
 * back. XML and KeePass CSV give groups with new (zero) ids; SQLite gives a whole Wallet.
 */
public class ExporterImporter {
	private static final String HASH_FILE = "hash.txt";
	private static final String LOGIN = "Login Name";
	private static final String PASSWORD = "Password";
	private static final String WEB_SITE = "Web Site";

	private final Context context;

	public enum ExportType {
		XML, CSV, SQLITE
	}

	public enum ImportType {
		XML, SQLITE, KEEPASS_CSV
	}

	public ExporterImporter(final Context context) {
		this.context = context;
	}

	/**
	 * Writes the wallet into the folder path. The extension of the type is appended to filename
	 * when it lacks it. SQLITE also writes hash.txt, the wallet's meta, into the same folder.
	 * 
	 * @param type
	 * @param path
	 * @param filename
	 * @throws IOException
	 * @throws CryptoException
	 */
	public void exportWallet(final ExportType type, final String path, final String filename) throws IOException,
			CryptoException {
		final String extension = type == ExportType.XML ? ".xml" : type == ExportType.CSV ? ".csv" : ".db";
		final File file = new File(path, filename.endsWith(extension) ? filename : filename + extension);
		if (type == ExportType.SQLITE) {
			final Wallet wallet = WalletApplication.session.getWallet();
			FileUtils.writeByteArrayToFile(file, wallet.getDatabase());
			FileUtils.writeStringToFile(new File(path, HASH_FILE), wallet.getMeta(), "UTF-8");
			return;
		}

		final OutputStream out = new FileOutputStream(file);
		try {
			if (type == ExportType.XML) {
				final OutputFormat format = OutputFormat.createPrettyPrint();
				format.setEncoding("UTF-8");
				final XMLWriter writer = new XMLWriter(out, format) {
					@Override
					protected String escapeAttributeEntities(final String text) {
						// A parser reads raw line breaks and tabs in attributes back as spaces.
						return super.escapeAttributeEntities(text).replace("\n", "&#10;").replace("\r", "&#13;")
								.replace("\t", "&#9;");
					}
				};
				writer.write(new DatabaseAdapter(context).getXmlDatabase());
				writer.flush();
			} else {
				// One row per entry: group, title, notes, then a title and value pair per field.
				final DatabaseAdapter dba = new DatabaseAdapter(context);
				final CSVPrinter printer = new CSVPrinter(new OutputStreamWriter(out, "UTF-8"), CSVFormat.DEFAULT);
				printer.printRecord("Group", "Title", "Notes", "Field", "Value");
				for (final Group group : dba.getAllGroups(false)) {
					for (final Entry entry : dba.getAllEntries(group.getId())) {
						final List<String> row = new ArrayList<String>();
						row.add(group.getTitle());
						row.add(entry.getTitle());
						row.add(entry.getNotes());
						for (final Field field : dba.getEntryFields(entry.getId(), false)) {
							row.add(field.getTitle());
							row.add(field.getValue());
						}
						printer.printRecord(row);
					}
				}
				printer.flush();
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Reads groups, with their group fields, entries and fields, from a file written by the XML
	 * export.
	 * 
	 * @param path
	 * @param filename
	 * @return List<Group> groups
	 * @throws WalletFileNotFoundException
	 * @throws DocumentException
	 * @throws SAXException
	 */
	public List<Group> getXmlWallet(final String path, final String filename) throws WalletFileNotFoundException,
			DocumentException, SAXException {
		final File file = new File(path, filename);
		if (!file.exists()) {
			throw new WalletFileNotFoundException(filename);
		}

		final SAXReader reader = new SAXReader();
		// Do not resolve external entities or DTDs from the file
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		final List<Group> groups = new ArrayList<Group>();
		for (final Element groupElement : reader.read(file).getRootElement().elements("group")) {
			final Group group = new Group(groupElement.attributeValue("title"), groupElement.attributeValue("icon"));
			for (final Element element : groupElement.elements("groupfield")) {
				group.getGroupFields().add(new GroupField(element.attributeValue("title"),
						Boolean.parseBoolean(element.attributeValue("hidden")), 0));
			}
			for (final Element entryElement : groupElement.elements("entry")) {
				final Entry entry = new Entry();
				entry.setTitle(entryElement.attributeValue("title"));
				entry.setNotes(entryElement.attributeValue("notes", ""));
				for (final Element element : entryElement.elements("field")) {
					entry.getFields().add(new Field(element.attributeValue("title"),
							Boolean.parseBoolean(element.attributeValue("hidden")), 0, element.attributeValue("value", "")));
				}
				group.getEntries().add(entry);
			}
			groups.add(group);
		}
		return groups;
	}

	/**
	 * Reads a database file and the hash.txt beside it into a Wallet.
	 * 
	 * @param path
	 * @param filename
	 * @return Wallet
	 * @throws WalletFileNotFoundException
	 * @throws IOException
	 */
	public Wallet getDbWallet(final String path, final String filename) throws WalletFileNotFoundException,
			IOException {
		final File file = new File(path, filename);
		final File hashFile = new File(path, HASH_FILE);
		if (!file.exists()) {
			throw new WalletFileNotFoundException(filename);
		}
		if (!hashFile.exists()) {
			throw new WalletFileNotFoundException(HASH_FILE);
		}

		return new Wallet(FileUtils.readFileToByteArray(file), FileUtils.readFileToString(hashFile, "UTF-8"));
	}

	/**
	 * Reads a KeePass CSV export into one group "KeePass", with an entry per row. KeePass quotes
	 * every value and escapes quotes and backslashes inside them with a backslash.
	 * 
	 * @param path
	 * @param filename
	 * @return List<Group> a list holding the one group
	 * @throws WalletFileNotFoundException
	 * @throws IOException
	 */
	public List<Group> getKeePassCsvWallet(final String path, final String filename)
			throws WalletFileNotFoundException, IOException {
		final File file = new File(path, filename);
		if (!file.exists()) {
			throw new WalletFileNotFoundException(filename);
		}

		final Group group = new Group("KeePass", "icon04");
		group.getGroupFields().add(new GroupField(LOGIN, false, 0));
		group.getGroupFields().add(new GroupField(PASSWORD, true, 0));
		group.getGroupFields().add(new GroupField(WEB_SITE, false, 0));

		// A leading byte order mark would otherwise become part of the first header name.
		final String text = FileUtils.readFileToString(file, "UTF-8").replaceFirst("^\uFEFF", "");
		final CSVFormat format = CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).setEscape('\\')
				.build();
		for (final CSVRecord record : CSVParser.parse(text, format)) {
			final Entry entry = new Entry();
			entry.setTitle(record.get("Account"));
			entry.setNotes(record.get("Comments"));
			entry.getFields().add(new Field(LOGIN, false, 0, record.get(LOGIN)));
			entry.getFields().add(new Field(PASSWORD, true, 0, record.get(PASSWORD)));
			entry.getFields().add(new Field(WEB_SITE, false, 0, record.get(WEB_SITE)));
			group.getEntries().add(entry);
		}

		final List<Group> groups = new ArrayList<Group>();
		groups.add(group);
		return groups;
	}
}
