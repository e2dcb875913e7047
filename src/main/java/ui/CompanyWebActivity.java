// "Contact us" from CustomActivity: the web screen of ShoppingMallActivity on the company's page, given as its "URL" extra.
package ui;

import android.os.Bundle;

public class CompanyWebActivity extends ShoppingMallActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("URL", "http://www.company.example/");
        super.onCreate(savedInstanceState);
    }
}
