/** Room's javac pass (pom.xml) names AppDatabase as a class; the compiler plugin needs one source file here. */
package top.cydatec.android.client.data.database;
