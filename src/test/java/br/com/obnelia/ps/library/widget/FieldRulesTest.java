/*
 * Checks the input rules of CPFEditText, PhoneEditText and StringUtils with fixed values.
 */
package br.com.obnelia.ps.library.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.obnelia.ps.library.util.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FieldRulesTest {

    @Test
    public void cpfNeedsBothCheckDigitsRightAndNotAllDigitsEqual() {
        CPFEditText cpf = new CPFEditText(RuntimeEnvironment.getApplication());
        // The dots and dash are dropped; 529982247 weighted 10 down to 2 sums to 295, rest 9,
        // check digit 2, and the second sum of 347, rest 6, gives 5.
        cpf.setText("529.982.247-25");
        assertTrue(cpf.isValid());
        // Only the second check digit is wrong.
        cpf.setText("52998224724");
        assertFalse(cpf.isValid());
        // Here the first check digit is wrong.
        cpf.setText("52998224735");
        assertFalse(cpf.isValid());
        cpf.setText("11111111111");
        assertFalse(cpf.isValid());
    }

    @Test
    public void mcduIsTheLastBlockTypedSoFar() {
        PhoneEditText phone = new PhoneEditText(RuntimeEnvironment.getApplication());
        phone.setText("1132");
        assertEquals("", phone.getMCDU());
        // Seven digits: area 11, local 32654 and a four-digit prefix, so the block so far is 4.
        phone.setText("1132654");
        assertEquals("4", phone.getMCDU());
        phone.setText("1132654321");
        assertEquals("4321", phone.getMCDU());
        // Nine local digits make the prefix five long.
        phone.setText("11987654321");
        assertEquals("4321", phone.getMCDU());
    }

    @Test
    public void emailAndLeftPad() {
        assertTrue(StringUtils.isEmailValid("comprador@loja.example"));
        assertFalse(StringUtils.isEmailValid("comprador@"));
        assertFalse(StringUtils.isEmailValid(""));
        assertEquals("03", StringUtils.lpad("00", "3"));
        assertEquals("12", StringUtils.lpad("00", "12"));
    }
}
