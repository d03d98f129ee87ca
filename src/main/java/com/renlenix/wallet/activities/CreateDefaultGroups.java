/*
 * Fills the wallet database with a fixed set of nineteen default groups, each with its own named
 * fields, and shows progress while doing so. onCreate builds the screen and calls setup, which
 * runs populateDefaultData on a new thread, off the UI thread. That thread posts one message per
 * saved group to progressHandler, which appends the group title to the log and advances the bar on
 * the main thread. Afterwards it sends one empty message to finishHandler, which opens
 * ChooseOnlineSync and closes this screen. All database work, including the initial clearData
 * call, happens inside a single transaction on one DatabaseAdapter.
 */
package com.renlenix.wallet.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renlenix.wallet.R;
import com.renlenix.wallet.database.DatabaseAdapter;
import com.renlenix.wallet.pojo.Group;
import com.renlenix.wallet.pojo.GroupField;
import com.renlenix.wallet.util.BackgroundUtils;
import com.renlenix.wallet.util.security.CryptoException;
import com.renlenix.wallet.util.security.SecureActivity;

import java.util.ArrayList;
import java.util.List;

public class CreateDefaultGroups extends SecureActivity {
	
	private ProgressBar progress;
	private TextView log;
	private ScrollView scroll;
	
	/**
	 * Number of progress messages handled so far. It is read and written only in progressHandler
	 * on the main thread and never reset, so after a full run it reaches 19, one per default
	 * group, and that value is what the progress bar is set to.
	 */
	private int count = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.create_default_groups);
		
		// The three views are kept in fields because progressHandler writes to them once for every
		// saved group.
		this.progress = (ProgressBar) this.findViewById(R.id.progress);
		this.log = (TextView) this.findViewById(R.id.log);
		this.scroll = (ScrollView) this.findViewById(R.id.scroll);
		
		// Each call to onCreate starts a new run, so a recreated activity clears and refills the
		// data again.
		this.setup();
		
		BackgroundUtils.setHeaderBackground(findViewById(R.id.leather_header), findViewById(R.id.header_text), this);
		TextView headerText = ((TextView) findViewById(R.id.header_text));
		headerText.setText(getString(R.string.wallet_setup_header));		

	}
	
	private void setup() {
		// The thread calls populateDefaultData and then signals finishHandler unconditionally, so
		// the screen moves on whether the population completed or was stopped by a caught
		// CryptoException or InterruptedException.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				populateDefaultData();
				finishHandler.sendEmptyMessage(0);
			}
		});
		thread.start();

	}
	
    /**
     * Built with the no-argument Handler constructor during field initialisation, so it is bound
     * to the looper of the thread that constructs the activity, the main thread, and handleMessage
     * runs on the UI thread. It ignores the message contents (the worker sends what 0) and
     * replaces this screen with ChooseOnlineSync; finish() removes it from the back stack.
     */
    public Handler finishHandler = new Handler() {
        public void handleMessage(Message message) {
			Intent intent = new Intent(CreateDefaultGroups.this, ChooseOnlineSync.class);
			CreateDefaultGroups.this.startActivity(intent);
			CreateDefaultGroups.this.finish();
        }
    };
    
    /**
     * Runs on the main thread once per group the worker saved. message.obj carries the group
     * title, which is appended on a new line to the log. The scroll view then jumps to the bottom
     * so the newest line stays visible, and the bar is set to the running count: 1 after Bank
     * Accounts, 19 after Memberships.
     */
    public Handler progressHandler = new Handler() {
        public void handleMessage(Message message) {
        	count++;
        	String groupTitle = (String) message.obj;
			log.append("\n" + groupTitle);
			scroll.fullScroll(View.FOCUS_DOWN);
        	progress.setProgress(count);
        }
    };
	
	/**
	 * Called from the worker thread. obtainMessage takes a pooled Message already targeted at
	 * progressHandler, and the title travels in obj, so the view updates happen on the main thread
	 * rather than here.
	 */
	private void sendProgressMessage(String groupTitle) {
    	Message progressMessage = progressHandler.obtainMessage();
    	progressMessage.obj = groupTitle;
    	progressHandler.sendMessage(progressMessage);
    }

	/**
	 * Runs on the worker thread and creates the groups in a fixed order. For each one, a Group is
	 * built from a string-resource title and an icon key, given its list of GroupField entries,
	 * saved, paused on, and only then reported, so the log lists only groups already written
	 * inside the open transaction. The boolean argument to GroupField is true only for the pin,
	 * password, SMTP password and combination code entries, and every field passes 0L as its last
	 * argument.
	 */
	private void populateDefaultData() {
		
		DatabaseAdapter dba = new DatabaseAdapter(this);
		dba.beginTransaction();
		// Stays false unless every save and pause in the try block completes. It is handed to
		// endTransaction in the finally block, so a partial run is not reported as successful.
		boolean success = false;
		
		try {
			
	    	// Make sure the database is clean
	    	dba.clearData();
	        
	        // Bank Accounts
	        Group bankAccounts = new Group(this.getString(R.string.data_bank_accounts), "icon05");
	        List<GroupField> baGroupFields = new ArrayList<GroupField>();
	        baGroupFields.add(new GroupField(this.getString(R.string.data_bank_accounts_account_number), false, 0L));
	        baGroupFields.add(new GroupField(this.getString(R.string.data_bank_accounts_branch_number), false, 0L));
	        baGroupFields.add(new GroupField(this.getString(R.string.data_bank_accounts_pin), true, 0L));
	        bankAccounts.setGroupFields(baGroupFields);
	        dba.saveGroup(bankAccounts);
	        
	        pause();
	        this.sendProgressMessage(this.getString(R.string.data_bank_accounts));
	       
	        // Credit Cards
	        Group creditCards = new Group(this.getString(R.string.data_credit_cards), "icon02");
	        List<GroupField> ccGroupFields = new ArrayList<GroupField>();
	        ccGroupFields.add(new GroupField(this.getString(R.string.data_credit_cards_card_number), false, 0L));
	        ccGroupFields.add(new GroupField(this.getString(R.string.data_credit_cards_issue_date), false, 0L));
	        ccGroupFields.add(new GroupField(this.getString(R.string.data_credit_cards_expiry_date), false, 0L));
	        ccGroupFields.add(new GroupField(this.getString(R.string.data_credit_cards_security_code), false, 0L));
	        ccGroupFields.add(new GroupField(this.getString(R.string.data_credit_cards_pin), true, 0L));
	        creditCards.setGroupFields(ccGroupFields);
	        dba.saveGroup(creditCards);
	        
	        pause();
	        this.sendProgressMessage(this.getString(R.string.data_credit_cards));
	        
	        // Web Logins
	        Group webLogins = new Group(this.getString(R.string.data_web_logins), "icon04");
	        List<GroupField> wlGroupFields = new ArrayList<GroupField>();
	        wlGroupFields.add(new GroupField(this.getString(R.string.data_web_logins_url), false, 0L));
	        wlGroupFields.add(new GroupField(this.getString(R.string.data_web_logins_username), false, 0L));
	        wlGroupFields.add(new GroupField(this.getString(R.string.data_web_logins_password), true, 0L));
	        webLogins.setGroupFields(wlGroupFields);
	        dba.saveGroup(webLogins);
	        
	        pause();
	        this.sendProgressMessage(this.getString(R.string.data_web_logins));
	        
	        // Cars
	        Group cars = new Group(this.getString(R.string.data_cars), "icon11");
	        List<GroupField> carsGroupFields = new ArrayList<GroupField>();
	        carsGroupFields.add(new GroupField(this.getString(R.string.data_cars_license_plate), false, 0L));
	        carsGroupFields.add(new GroupField(this.getString(R.string.data_cars_engine_number), false, 0L));
	        carsGroupFields.add(new GroupField(this.getString(R.string.data_cars_vehicle_number), false, 0L));
	        cars.setGroupFields(carsGroupFields);
	        dba.saveGroup(cars);
	        
	        pause();
	        this.sendProgressMessage(this.getString(R.string.data_cars));
	        
	        // Insurance
	        Group insurance = new Group(this.getString(R.string.data_insurance), "icon29");
	        List<GroupField> insuranceGroupFields = new ArrayList<GroupField>();
	        insuranceGroupFields.add(new GroupField(this.getString(R.string.data_insurance_company), false, 0L));
	        insuranceGroupFields.add(new GroupField(this.getString(R.string.data_insurance_policy), false, 0L));
	        insuranceGroupFields.add(new GroupField(this.getString(R.string.data_insurance_expires), false, 0L));
	        insuranceGroupFields.add(new GroupField(this.getString(R.string.data_insurance_number), false, 0L));
	        insurance.setGroupFields(insuranceGroupFields);
	        dba.saveGroup(insurance);
	        
	        pause();
	        this.sendProgressMessage(this.getString(R.string.data_insurance));
	        
	        // License
	        Group license = new Group(this.getString(R.string.data_license), "icon12");
	        List<GroupField> licenseGroupFields = new ArrayList<GroupField>();
	        licenseGroupFields.add(new GroupField(this.getString(R.string.data_license_number), false, 0L));
	        licenseGroupFields.add(new GroupField(this.getString(R.string.data_license_expires), false, 0L));
	        license.setGroupFields(licenseGroupFields);
	        dba.saveGroup(license);
	        
	        pause();
	        this.sendProgressMessage(this.getString(R.string.data_license));
	        
	        // Frequent Fliers
	        Group ff = new Group(this.getString(R.string.data_frequent_fliers), "icon06");
	        List<GroupField> ffGroupFields = new ArrayList<GroupField>();
	        ffGroupFields.add(new GroupField(this.getString(R.string.data_frequent_fliers_number), false, 0L));
	        ff.setGroupFields(ffGroupFields);
	        dba.saveGroup(ff);
	        
	        pause();
	        this.sendProgressMessage(this.getString(R.string.data_frequent_fliers));
	        
	        // Notes
	        Group notes = new Group(this.getString(R.string.data_notes), "icon08");
	        List<GroupField> notesGroupFields = new ArrayList<GroupField>();
	        // setGroupFields is still called, with an empty list, so the Notes group is saved with
	        // zero fields.
	        notes.setGroupFields(notesGroupFields);
	        dba.saveGroup(notes);
	        
	        pause();
	        this.sendProgressMessage(this.getString(R.string.data_notes));
	        
	        // Passports
	        Group passports = new Group(this.getString(R.string.data_passports), "icon07");
	        List<GroupField> ppGroupFields = new ArrayList<GroupField>();
	        ppGroupFields.add(new GroupField(this.getString(R.string.data_passports_number), false, 0L));
	        ppGroupFields.add(new GroupField(this.getString(R.string.data_passports_issue_date), false, 0L));
	        ppGroupFields.add(new GroupField(this.getString(R.string.data_passports_expiry_date), false, 0L));
	        passports.setGroupFields(ppGroupFields);
	        dba.saveGroup(passports);
	        
	        pause();
	        this.sendProgressMessage(this.getString(R.string.data_passports));
	        
	        // Prescriptions
	        Group prescriptions = new Group(this.getString(R.string.data_prescriptions), "icon16");
	        List<GroupField> preGroupFields = new ArrayList<GroupField>();
	        preGroupFields.add(new GroupField(this.getString(R.string.data_prescriptions_drug), false, 0L));
	        preGroupFields.add(new GroupField(this.getString(R.string.data_prescriptions_amount), false, 0L));
	        preGroupFields.add(new GroupField(this.getString(R.string.data_prescriptions_take), false, 0L));
	        prescriptions.setGroupFields(preGroupFields);
	        dba.saveGroup(prescriptions);
	        
	        pause();
	        this.sendProgressMessage(this.getString(R.string.data_prescriptions));
	        
	        // Combination Locks
	        Group cl = new Group(this.getString(R.string.data_combination_locks), "icon28");
	        List<GroupField> clGroupFields = new ArrayList<GroupField>();
	        clGroupFields.add(new GroupField(this.getString(R.string.data_combination_locks_code), true, 0L));
	        cl.setGroupFields(clGroupFields);
	        dba.saveGroup(cl);
	        
	        pause();
	        this.sendProgressMessage(this.getString(R.string.data_combination_locks));
	        
	        // Glasses
	        Group glasses = new Group(this.getString(R.string.data_glasses), "icon25");
	        List<GroupField> glassesGroupFields = new ArrayList<GroupField>();
	        glassesGroupFields.add(new GroupField(this.getString(R.string.data_glasses_optician), false, 0L));
	        glassesGroupFields.add(new GroupField(this.getString(R.string.data_glasses_os), false, 0L));
	        glassesGroupFields.add(new GroupField(this.getString(R.string.data_glasses_od), false, 0L));
	        glasses.setGroupFields(glassesGroupFields);
	        dba.saveGroup(glasses);
	        
	        pause();
	        this.sendProgressMessage(this.getString(R.string.data_glasses));
	        
	        // Serial Numbers
	        Group serials = new Group(this.getString(R.string.data_serial_numbers), "icon09");
	        List<GroupField> serialGroupFields = new ArrayList<GroupField>();
	        serialGroupFields.add(new GroupField(this.getString(R.string.data_serial_numbers_serial_number), false, 0L));
	        serials.setGroupFields(serialGroupFields);
	        dba.saveGroup(serials);
	        
	        pause();
	        this.sendProgressMessage(this.getString(R.string.data_serial_numbers));
	        
	        // Computers
	        Group computers = new Group(this.getString(R.string.data_computers), "icon26");
	        List<GroupField> compGroupFields = new ArrayList<GroupField>();
	        compGroupFields.add(new GroupField(this.getString(R.string.data_computers_username), false, 0L));
	        compGroupFields.add(new GroupField(this.getString(R.string.data_computers_password), true, 0L));
	        computers.setGroupFields(compGroupFields);
	        dba.saveGroup(computers);
	        
	        pause();
	        this.sendProgressMessage(this.getString(R.string.data_computers));
	        
	        // Logins
	        Group logins = new Group(this.getString(R.string.data_logins), "icon19");
	        List<GroupField> loginsGroupFields = new ArrayList<GroupField>();
	        loginsGroupFields.add(new GroupField(this.getString(R.string.data_logins_username), false, 0L));
	        loginsGroupFields.add(new GroupField(this.getString(R.string.data_logins_password), true, 0L));
	        logins.setGroupFields(loginsGroupFields);
	        dba.saveGroup(logins);
	        
	        pause();
	        this.sendProgressMessage(this.getString(R.string.data_logins));
	        
	        // Inoculations
	        Group inocs = new Group(this.getString(R.string.data_inoculations), "icon15");
	        List<GroupField> inocsGroupFields = new ArrayList<GroupField>();
	        inocsGroupFields.add(new GroupField(this.getString(R.string.data_inoculations_date), false, 0L));
	        inocsGroupFields.add(new GroupField(this.getString(R.string.data_inoculations_drug), false, 0L));
	        inocsGroupFields.add(new GroupField(this.getString(R.string.data_inoculations_dose), false, 0L));
	        inocs.setGroupFields(inocsGroupFields);
	        dba.saveGroup(inocs);
	        
	        pause();
	        this.sendProgressMessage(this.getString(R.string.data_inoculations));
	        
	        // Email Accounts
	        Group emails = new Group(this.getString(R.string.data_email_accounts), "icon24");
	        List<GroupField> emailsGroupFields = new ArrayList<GroupField>();
	        emailsGroupFields.add(new GroupField(this.getString(R.string.data_email_accounts_username), false, 0L));
	        emailsGroupFields.add(new GroupField(this.getString(R.string.data_email_accounts_password), true, 0L));
	        emailsGroupFields.add(new GroupField(this.getString(R.string.data_email_accounts_pop_server), false, 0L));
	        emailsGroupFields.add(new GroupField(this.getString(R.string.data_email_accounts_smtp_server), false, 0L));
	        emailsGroupFields.add(new GroupField(this.getString(R.string.data_email_accounts_smtp_username), false, 0L));
	        emailsGroupFields.add(new GroupField(this.getString(R.string.data_email_accounts_smtp_password), true, 0L));
	        emails.setGroupFields(emailsGroupFields);
	        dba.saveGroup(emails);
	        
	        pause();
	        this.sendProgressMessage(this.getString(R.string.data_email_accounts));
	        
	        // Tax
	        Group tax = new Group(this.getString(R.string.data_tax), "icon14");
	        List<GroupField> taxGroupFields = new ArrayList<GroupField>();
	        taxGroupFields.add(new GroupField(this.getString(R.string.data_tax_tax_number), false, 0L));
	        tax.setGroupFields(taxGroupFields);
	        dba.saveGroup(tax);
	        
	        pause();
	        this.sendProgressMessage(this.getString(R.string.data_tax));
	        
	        // Memberships
	        Group memb = new Group(this.getString(R.string.data_memberships), "icon17");
	        List<GroupField> membGroupFields = new ArrayList<GroupField>();
	        membGroupFields.add(new GroupField(this.getString(R.string.data_memberships_number), false, 0L));
	        memb.setGroupFields(membGroupFields);
	        dba.saveGroup(memb);
	        
	        pause();
	        this.sendProgressMessage(this.getString(R.string.data_memberships));
	        
			// Reached only after all nineteen groups have been saved and reported.
			success = true;
		
		} catch (CryptoException ce) {
			// The transaction rolls back, and the finish message is still sent by the thread in
			// setup, so the user is told.
			ce.printStackTrace();
			// Called from the worker thread, with text from the crypto_problem string resource.
			// Progress for any groups saved before the failure has already been posted to the log
			// by this point.
			callToastHandler(getString(R.string.crypto_problem));
		} catch (InterruptedException e) {
			// An interrupt during one of the pauses ends the sequence early with success still
			// false. The interrupt is only logged, and the finish message still follows from
			// setup's thread.
			e.printStackTrace();
		} finally {
			// Runs on every path out of the try block, including an unchecked exception, so the
			// transaction begun above is ended, with success telling it whether the whole set was
			// saved.
			dba.endTransaction(success);
		}
		
	}
	
	/**
	 * Sleeps 100 ms after each save, so nineteen groups take at least 1.9 s in total. The checked
	 * InterruptedException is passed up to the catch in populateDefaultData.
	 */
	private void pause() throws InterruptedException {
		 Thread.sleep(100);
	}
	
}
