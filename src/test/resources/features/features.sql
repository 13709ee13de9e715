-- Data for features.xml. The schema's H2 URL runs this script on each connection it opens.
DROP TABLE IF EXISTS facts;
DROP TABLE IF EXISTS account;
DROP TABLE IF EXISTS store;

-- parent-child accounts; weight -1 subtracts Liabilities from the total
CREATE TABLE account (acc_code VARCHAR(20) PRIMARY KEY, parent_code VARCHAR(20), weight INT);
INSERT INTO account VALUES
	('Assets', NULL, 1),
	('Cash', 'Assets', 1),
	('Bank', 'Assets', 1),
	('Liabilities', NULL, -1),
	('Loans', 'Liabilities', 1);

CREATE TABLE store (store_id INT PRIMARY KEY, store_name VARCHAR(20), manager VARCHAR(20));
INSERT INTO store VALUES
	(1, 'North', 'Ann'),
	(2, 'South', 'Bob');

CREATE TABLE facts (fact_id INT PRIMARY KEY, acc_code VARCHAR(20), store_id INT, fact_date DATE, amount DECIMAL(12, 2));
INSERT INTO facts VALUES
	(1, 'Cash', 1, DATE '2023-02-10', 100.00),
	(2, 'Bank', 1, DATE '2023-05-20', 50.00),
	(3, 'Loans', 1, DATE '2023-05-21', 30.00),
	(4, 'Cash', 2, DATE '2024-11-02', 40.00),
	(5, 'Loans', 2, DATE '2024-12-30', 10.00);
